/*
 * Resolves a Uri to a filesystem path string, or null when none is found. From KitKat on, document
 * Uris are rewritten first: external storage documents become a path at once, downloads documents
 * become a downloads content Uri, and media documents become an image, video or audio collection
 * Uri with an _id filter. Any resulting content Uri is then queried for its _data column, while a
 * file Uri yields its own path part. The three is...Document helpers pick the branch by the Uri's
 * authority.
 */
package com.welrolor.fieldapp.util;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.net.URISyntaxException;

public class Path {

	@SuppressLint("NewApi")
	public static String getPath(final Context context, Uri uri) throws URISyntaxException {

	    // KitKat is the first level with DocumentsContract.
	    final boolean needToCheckUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	    // Both stay null, so the query runs without a filter, unless the media branch sets them.
	    String selection = null;
	    String[] selectionArgs = null;
	    // Uri is different in versions after KITKAT (Android 4.4), we need to
	    // deal with different Uris.
	    if (needToCheckUri && DocumentsContract.isDocumentUri(context.getApplicationContext(), uri)) {
	    	if (isExternalStorageDocument(uri)) {
	            final String docId = DocumentsContract.getDocumentId(uri);
	            final String[] split = docId.split(":");
	            // For a document id "primary:DCIM/a.jpg" the split gives ["primary",
	            // "DCIM/a.jpg"], and the result is the primary external storage directory plus
	            // "/DCIM/a.jpg"; the volume before the colon is not used.
	            return Environment.getExternalStorageDirectory() + "/" + split[1];
	        } else if (isDownloadsDocument(uri)) {
	            final String id = DocumentsContract.getDocumentId(uri);
	            // Long.valueOf runs outside the try below, so a non-numeric id throws
	            // NumberFormatException to the caller.
	            final Uri contentUri = ContentUris.withAppendedId(
	                    Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
	            uri = contentUri;
	        } else if (isMediaDocument(uri)) {
	        final String docId = DocumentsContract.getDocumentId(uri);	            
	        final String[] split = docId.split(":");	            
	        final String type = split[0];	            
	        if ("image".equals(type)) {	               
	        	uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;	            
	        } else if ("video".equals(type)) {	               
	        	uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;	            
	        } else if ("audio".equals(type)) {	               
	        	uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;	            
	        }	            
	        selection = "_id=?";	            
	        // For "image:42" the query targets the images collection with _id=42. An unknown type
	        // leaves uri as the document Uri but still sets this filter.
	        selectionArgs = new String[] {split[1]};	        
	        }	    
	        }	    
	        if ("content".equalsIgnoreCase(uri.getScheme())) {
	        String[] projection = {"_data"};	        
	        // Any failure here, including a null cursor or a missing _data column, is caught and
	        // ends in null. The cursor is closed on every way out.
	        try (Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null)) {
	        	int column_index = cursor.getColumnIndexOrThrow("_data");	            
	        	if (cursor.moveToFirst()) {	                
	        		return cursor.getString(column_index);	           
	        	}	        
	        } catch (Exception e) {
	        }	    
	        } else if ("file".equalsIgnoreCase(uri.getScheme())) {	        
	        	return uri.getPath();	    
	        }	    
	        return null;	
	        }
	
	public static boolean isExternalStorageDocument(Uri uri) {	    
		return "com.android.externalstorage.documents".equals(uri.getAuthority());	
		}
	
	public static boolean isDownloadsDocument(Uri uri) {	    
		return "com.android.providers.downloads.documents".equals(uri.getAuthority());	
		}
	
	public static boolean isMediaDocument(Uri uri) {	    
		return "com.android.providers.media.documents".equals(uri.getAuthority());	
	}
}
