/*
 * Implements the EDRApi calls as blocking HTTP exchanges with Apache HttpClient. Each method
 * builds its own DefaultHttpClient and request, attaches an HTTP Basic Authorization header from
 * the given credentials or User (createAccount sends none), and maps the response body to objects
 * with Gson. The single-object calls wrap status codes and caught exception messages in a response
 * object. The list downloads log failures and return null, except searchReports, which falls back
 * to an empty list. No mutable state is shared between calls, and the byte-count and storage-size
 * helpers at the end feed the log output of syncReport.
 */
package com.welrolor.fieldapp.api;

import android.os.Environment;
import android.os.StatFs;
import android.util.Base64;

import com.activeandroid.util.Log;
import com.welrolor.fieldapp.api.request.CreateAccountRequest;
import com.welrolor.fieldapp.api.request.CreateReportRequest;
import com.welrolor.fieldapp.api.request.SyncReportRequest;
import com.welrolor.fieldapp.api.response.BaseResponse;
import com.welrolor.fieldapp.api.response.Language;
import com.welrolor.fieldapp.api.response.LoginResponse;
import com.welrolor.fieldapp.api.response.PhotoCategory;
import com.welrolor.fieldapp.api.response.ReportSearchResult;
import com.welrolor.fieldapp.api.response.ReportStructureResponse;
import com.welrolor.fieldapp.api.response.SearchOption;
import com.welrolor.fieldapp.api.response.Template;
import com.welrolor.fieldapp.model.User;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class EDRApiImpl implements EDRApi {
	
	/**
	 * Joins user name and password with a colon before Base64 encoding, so "user1" and "secret"
	 * become "user1:secret", as HTTP Basic authentication expects.
	 */
	private static final String BASIC_AUTH_USER_PWD_FORMAT = "%s:%s";
	
	@Override
	public LoginResponse login(String url, String user, String password) {
		
		LoginResponse loginResult = null;
		// A fresh client per call means no connection or cookie state carries over from one
		// request to the next.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		
	    try {

	    	HttpGet httpGet = new HttpGet(url);
	    	
	        String userCredentials = String.format(BASIC_AUTH_USER_PWD_FORMAT, user, password);
	        // NO_WRAP keeps the encoded credentials on one line; the default flags would append a
	        // line break, which cannot appear inside a header value. getBytes() uses the platform
	        // default charset.
	        String encodedCredentials = Base64.encodeToString(userCredentials.getBytes(), Base64.NO_WRAP);
	        String basicAuth = "Basic " + encodedCredentials;

	        httpGet.setHeader("Authorization", basicAuth);
	        
	        HttpResponse httpResponse = httpClient.execute(httpGet);
	        
	        // Only status 200 leads to parsing; any other status is returned with its code and
	        // reason phrase, for example 401 with "Unauthorized".
	        if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
	        	
	        	if(httpResponse.getEntity() != null) {
	        		String jsonResult = EntityUtils.toString(httpResponse.getEntity());
		        	// Strips tabs, newlines and carriage returns before Gson reads the text, which
		        	// also removes them from inside any JSON string values.
		        	jsonResult = jsonResult.replaceAll("[\\t\\n\\r]", "");
		        	Gson gson = new Gson();			
					// Gson returns null for an empty body, so loginResult can still be null after
					// a 200 response.
					loginResult = gson.fromJson(jsonResult, LoginResponse.class);
	        	} else {
	        		// A 200 response with no entity is reported as 204 "No content" rather than
	        		// left null.
	        		loginResult = new LoginResponse(HttpStatus.SC_NO_CONTENT, "No content");	        		
	        	}
	        	
	        } else {
	        	loginResult = new LoginResponse(httpResponse.getStatusLine().getStatusCode(), httpResponse.getStatusLine().getReasonPhrase());
	        }
			
		} catch (ClientProtocolException e) {
			// ClientProtocolException extends IOException, so this catch must come before the
			// IOException one; both map to 500 with the exception message.
			loginResult = new LoginResponse(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		} catch (IOException e) {
			loginResult = new LoginResponse(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());			
		}
		
	    return loginResult;
	}

	@Override
	public BaseResponse createAccount(String url, CreateAccountRequest createAccountRequest) {

		BaseResponse baseResponse = null;
		
		HttpClient httpClient = new DefaultHttpClient();

		Gson gson = new Gson();		
		// Serialization happens before the try block, so any failure here reaches the caller
		// instead of becoming a response object.
		String jsonData = gson.toJson(createAccountRequest);
				
		HttpPost httpPost = new HttpPost(url);
		httpPost.setHeader("Content-type", "application/json; charset=utf-8");

		try {
			// The body is encoded explicitly as UTF-8 to match the charset declared in the
			// Content-type header; an UnsupportedEncodingException is reported as 400.
			StringEntity stringEntity = new StringEntity(jsonData, "UTF-8");
			
			httpPost.setEntity(stringEntity);
			
			HttpResponse httpResponse = httpClient.execute(httpPost);
			
			// No status check here: whatever body the server sends, success or error, is parsed as
			// a BaseResponse, so the server's own code and message reach the caller.
			if(httpResponse.getEntity() != null) {
				String jsonResult = EntityUtils.toString(httpResponse.getEntity());
				jsonResult = jsonResult.replaceAll("[\\t\\n\\r]", "");			
				baseResponse = gson.fromJson(jsonResult, BaseResponse.class);		
			} else {
				baseResponse = new BaseResponse(HttpStatus.SC_NO_CONTENT, "No content");
			}
	        
		} catch (UnsupportedEncodingException uex) {
			baseResponse = new BaseResponse(HttpStatus.SC_BAD_REQUEST, uex.getMessage());
		} catch (ClientProtocolException cp) {
			baseResponse = new BaseResponse(HttpStatus.SC_INTERNAL_SERVER_ERROR, cp.getMessage());
		} catch (IOException io) {
			baseResponse = new BaseResponse(HttpStatus.SC_INTERNAL_SERVER_ERROR, io.getMessage());
		} catch (JsonSyntaxException je) {
			// JsonSyntaxException is unchecked, so without this catch a malformed body would
			// escape the method; it is reported as 500.
			baseResponse = new BaseResponse(HttpStatus.SC_INTERNAL_SERVER_ERROR, je.getMessage());
		}		
		
		return baseResponse;
	}

	@Override
	public List<SearchOption> downloadSearchOptions(String url, User user) {

		// Stays null when the status is not 200, the entity is missing, or the request throws, so
		// callers must check for null.
		List<SearchOption> searchOptions = null;
		Gson gson = new Gson();
		DefaultHttpClient httpClient = new DefaultHttpClient();
		
	    try {

	    	HttpGet httpGet = new HttpGet(url);
	        String userCredentials = String.format(BASIC_AUTH_USER_PWD_FORMAT, user.userName, user.password);
	        String encodedCredentials = Base64.encodeToString(userCredentials.getBytes(), Base64.NO_WRAP);
	        String basicAuth = "Basic " + encodedCredentials;
	        httpGet.setHeader("Authorization", basicAuth);
	        
	        HttpResponse httpResponse = httpClient.execute(httpGet);
	        
	        // Both conditions must hold in one test; a 200 without an entity is treated like any
	        // failure and leaves the result null.
	        if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK && httpResponse.getEntity() != null) {
	        	
        		String jsonResult = EntityUtils.toString(httpResponse.getEntity());
	        	jsonResult = jsonResult.replaceAll("[\\t\\n\\r]", "");			
				// The anonymous TypeToken subclass keeps the generic element type, so Gson builds
				// SearchOption objects instead of untyped maps.
				searchOptions = gson.fromJson(jsonResult, new TypeToken<List<SearchOption>>(){}.getType());
	        	
	        } 
			
		} catch (ClientProtocolException e) {
		    // Failures are only logged under the "EDRApi" tag; the caller sees just the null
		    // result.
		    Log.e("EDRApi", e.getMessage());
		} catch (IOException e) {
		    Log.e("EDRApi", e.getMessage());
		}
		
	    return searchOptions;
	}

	@Override
	public List<PhotoCategory> downloadPhotoCategories(String url, User user) {

		// Same contract as downloadSearchOptions: null unless a 200 response with a body parses
		// into a list.
		List<PhotoCategory> photoCategories = null;
		Gson gson = new Gson();
		DefaultHttpClient httpClient = new DefaultHttpClient();
		
	    try {
	    	HttpGet httpGet = new HttpGet(url);
	        String userCredentials = String.format(BASIC_AUTH_USER_PWD_FORMAT, user.userName, user.password);
	        String encodedCredentials = Base64.encodeToString(userCredentials.getBytes(), Base64.NO_WRAP);
	        String basicAuth = "Basic " + encodedCredentials;
	        httpGet.setHeader("Authorization", basicAuth);
	        
	        HttpResponse httpResponse = httpClient.execute(httpGet);
	        if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK && httpResponse.getEntity() != null) {
	        	String jsonResult = EntityUtils.toString(httpResponse.getEntity());
	        	jsonResult = jsonResult.replaceAll("[\\t\\n\\r]", "");			
	        	photoCategories = gson.fromJson(jsonResult, new TypeToken<List<PhotoCategory>>(){}.getType());
	        } 
			
		} catch (ClientProtocolException e) {
		    Log.e("EDRApi", e.getMessage());
		} catch (IOException e) {
		    Log.e("EDRApi", e.getMessage());
		}
		
	    return photoCategories;		
	}

	@Override
	public List<Template> downloadTemplates(String url, User user) {
		
		// Null unless a 200 response with a body parses into a list of templates.
		List<Template> templates = null;
		Gson gson = new Gson();
		DefaultHttpClient httpClient = new DefaultHttpClient();
		
	    try {

	    	HttpGet httpGet = new HttpGet(url);
	        String userCredentials = String.format(BASIC_AUTH_USER_PWD_FORMAT, user.userName, user.password);
	        String encodedCredentials = Base64.encodeToString(userCredentials.getBytes(), Base64.NO_WRAP);
	        String basicAuth = "Basic " + encodedCredentials;
	        httpGet.setHeader("Authorization", basicAuth);
	        
	        HttpResponse httpResponse = httpClient.execute(httpGet);
	        
	        if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK && httpResponse.getEntity() != null) {
	        	
        		String jsonResult = EntityUtils.toString(httpResponse.getEntity());
	        	jsonResult = jsonResult.replaceAll("[\\t\\n\\r]", "");			
				templates = gson.fromJson(jsonResult, new TypeToken<List<Template>>(){}.getType());
	        	
	        } 
			
		} catch (ClientProtocolException e) {
		    Log.e("EDRApi", e.getMessage());
		} catch (IOException e) {
		    Log.e("EDRApi", e.getMessage());
		}
		
	    return templates;				
	}
	
	@Override
	public List<Language> downloadLanguages(String url, User user) {
		
		// Null unless a 200 response with a body parses into a list of languages.
		List<Language> languages = null;
		Gson gson = new Gson();
		DefaultHttpClient httpClient = new DefaultHttpClient();
		
	    try {

	    	HttpGet httpGet = new HttpGet(url);
	        String userCredentials = String.format(BASIC_AUTH_USER_PWD_FORMAT, user.userName, user.password);
	        String encodedCredentials = Base64.encodeToString(userCredentials.getBytes(), Base64.NO_WRAP);
	        String basicAuth = "Basic " + encodedCredentials;
	        httpGet.setHeader("Authorization", basicAuth);
	        
	        HttpResponse httpResponse = httpClient.execute(httpGet);
	        if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK && httpResponse.getEntity() != null) {
	        	
        		String jsonResult = EntityUtils.toString(httpResponse.getEntity());
	        	jsonResult = jsonResult.replaceAll("[\\t\\n\\r]", "");			
				languages = gson.fromJson(jsonResult, new TypeToken<List<Language>>(){}.getType());
	        	
	        } 
			
		} catch (ClientProtocolException e) {
		    Log.e("EDRApi", e.getMessage());
		} catch (IOException e) {
		    Log.e("EDRApi", e.getMessage());
		}
		
	    return languages;						
	}
	
	@Override
	public List<ReportSearchResult> searchReports(String url, User user) {

		List<ReportSearchResult> reportSearchResults = null;
		Gson gson = new Gson();
		DefaultHttpClient httpClient = new DefaultHttpClient();
		
	    try {

	    	HttpGet httpGet = new HttpGet(url);
	    	
	        String userCredentials = String.format(BASIC_AUTH_USER_PWD_FORMAT, user.userName, user.password);
	        String encodedCredentials = Base64.encodeToString(userCredentials.getBytes(), Base64.NO_WRAP);
	        String basicAuth = "Basic " + encodedCredentials;
	        httpGet.setHeader("Authorization", basicAuth);
	        
	        HttpResponse httpResponse = httpClient.execute(httpGet);
	        if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK && httpResponse.getEntity() != null) {
	        	String jsonResult = EntityUtils.toString(httpResponse.getEntity());
	        	jsonResult = jsonResult.replaceAll("[\\t\\n\\r]", "");			
	        	reportSearchResults = gson.fromJson(jsonResult, new TypeToken<List<ReportSearchResult>>(){}.getType());
	        	// Returns straight away on success; an empty body makes Gson return null here,
	        	// which bypasses the empty-list fallback below.
	        	return reportSearchResults;
	        }

		} catch (ClientProtocolException e) {
		    Log.e("EDRApi", e.getMessage());
		} catch (IOException e) {
		    Log.e("EDRApi", e.getMessage());
		}
		
	    // Every non-200 status, missing entity or logged exception ends here with a new empty list
	    // rather than null.
	    return new ArrayList<ReportSearchResult>();
	}

	@Override
	public ReportStructureResponse fetchReportStructure(String url,	User user) {
		
		// Follows the same branch layout as login: parse on 200, 204 "No content" when the entity
		// is missing, otherwise the server's status and reason, and 500 for network exceptions.
		ReportStructureResponse reportStructureResponse = null;
		DefaultHttpClient httpClient = new DefaultHttpClient();
		
	    try {

	    	HttpGet httpGet = new HttpGet(url);
	        String userCredentials = String.format(BASIC_AUTH_USER_PWD_FORMAT, user.userName, user.password);
	        String encodedCredentials = Base64.encodeToString(userCredentials.getBytes(), Base64.NO_WRAP);
	        String basicAuth = "Basic " + encodedCredentials;

	        httpGet.setHeader("Authorization", basicAuth);
	        
	        HttpResponse httpResponse = httpClient.execute(httpGet);
	        
	        if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
	        	
	        	if(httpResponse.getEntity() != null) {
	        		String jsonResult = EntityUtils.toString(httpResponse.getEntity());
		        	jsonResult = jsonResult.replaceAll("[\\t\\n\\r]", "");
		        	Gson gson = new Gson();			
		        	reportStructureResponse = gson.fromJson(jsonResult, ReportStructureResponse.class);
	        	} else {
	        		reportStructureResponse = new ReportStructureResponse(HttpStatus.SC_NO_CONTENT, "No content");	        		
	        	}
	        	
	        } else {
	        	reportStructureResponse = new ReportStructureResponse(httpResponse.getStatusLine().getStatusCode(), httpResponse.getStatusLine().getReasonPhrase());
	        }
			
		} catch (ClientProtocolException e) {
			reportStructureResponse = new ReportStructureResponse(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		} catch (IOException e) {
			reportStructureResponse = new ReportStructureResponse(HttpStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());			
		}
		
	    return reportStructureResponse;
	}

	@Override
	public BaseResponse createNewReport(String url, User user, CreateReportRequest createReportRequest) {

		BaseResponse baseResponse = null;
		Gson gson = new Gson();
		HttpClient httpClient = new DefaultHttpClient();
		// The request is serialized and both headers are set before the try block, so errors in
		// these steps are not turned into a BaseResponse.
		String jsonData = gson.toJson(createReportRequest);
		HttpPost httpPost = new HttpPost(url);
		httpPost.setHeader("Content-type", "application/json; charset=utf-8");
        String userCredentials = String.format(BASIC_AUTH_USER_PWD_FORMAT, user.userName, user.password);
        String encodedCredentials = Base64.encodeToString(userCredentials.getBytes(), Base64.NO_WRAP);
        String basicAuth = "Basic " + encodedCredentials;
        httpPost.setHeader("Authorization", basicAuth);

		try {
			StringEntity stringEntity = new StringEntity(jsonData, "UTF-8");
			httpPost.setEntity(stringEntity);
			HttpResponse httpResponse = httpClient.execute(httpPost);
			
			// As in createAccount, the body is parsed whatever the status, letting server error
			// payloads pass through as BaseResponse.
			if(httpResponse.getEntity() != null) {
				String jsonResult = EntityUtils.toString(httpResponse.getEntity());
				jsonResult = jsonResult.replaceAll("[\\t\\n\\r]", "");			
				baseResponse = gson.fromJson(jsonResult, BaseResponse.class);		
			} else {
				baseResponse = new BaseResponse(HttpStatus.SC_NO_CONTENT, "No content");
			}
	        
		} catch (UnsupportedEncodingException uex) {
			baseResponse = new BaseResponse(HttpStatus.SC_BAD_REQUEST, uex.getMessage());
		} catch (ClientProtocolException cp) {
			baseResponse = new BaseResponse(HttpStatus.SC_INTERNAL_SERVER_ERROR, cp.getMessage());
		} catch (IOException io) {
			baseResponse = new BaseResponse(HttpStatus.SC_INTERNAL_SERVER_ERROR, io.getMessage());
		} catch (JsonSyntaxException je) {
			baseResponse = new BaseResponse(HttpStatus.SC_INTERNAL_SERVER_ERROR, je.getMessage());
		}		
		
		return baseResponse;
	}

	@Override
	public BaseResponse syncReport(String url, User user, SyncReportRequest syncReportRequest) {

		BaseResponse baseResponse = null;
		HttpClient httpClient = new DefaultHttpClient();
		Gson gson = new Gson();		
		
		String jsonData = gson.toJson(syncReportRequest);
		// Both storage helpers query the file system on every sync call, solely to produce these
		// log lines.
		android.util.Log.d("getAvailableInternalMe",getAvailableInternalMemorySize());
		android.util.Log.d("getTotalInternalM",getTotalInternalMemorySize());

		Log.e("data: " + jsonData);
		  System.out.println("data: swagtaika" + jsonData);
		
		android.util.Log.d("data.getBytes", jsonData.getBytes().toString());
		
		// Report sync uses PUT, while report creation uses POST.
		HttpPut httpPut = new HttpPut(url);
		httpPut.setHeader("Content-type", "application/json; charset=utf-8");
        String userCredentials = String.format(BASIC_AUTH_USER_PWD_FORMAT, user.userName, user.password);
        String encodedCredentials = Base64.encodeToString(userCredentials.getBytes(), Base64.NO_WRAP);
        String basicAuth = "Basic " + encodedCredentials;
        httpPut.setHeader("Authorization", basicAuth);

		// Like createAccount and createNewReport, this call also catches JsonSyntaxException, an
		// unchecked Gson exception, so a malformed body yields a 500 response instead of
		// propagating to the caller.
		try {
			
			StringEntity stringEntity = new StringEntity(jsonData, "UTF-8");
			
			
			httpPut.setEntity(stringEntity);
			
		
			// For a StringEntity this is the byte length of the UTF-8 encoding, not the character
			// count of jsonData.
			long contentLength = httpPut.getEntity().getContentLength();

		
		android.util.Log.d("p","valueis"+contentLength);
		   // With si set to true the length is shown in powers of 1000, for example 2500 bytes as
		   // "2.5 kB".
		   android.util.Log.d("Size is =" , humanReadableByteCount(contentLength, true));
			
			
			
			HttpResponse httpResponse = httpClient.execute(httpPut);
			// A 204 reply is taken as success and yields a BaseResponse from its no-argument
			// constructor, since there is no body to parse.
			if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_NO_CONTENT) {
				baseResponse = new BaseResponse();		
			} else {
				// Any other status has its body parsed as a BaseResponse, carrying the server's
				// own code and message.
				String jsonResult = EntityUtils.toString(httpResponse.getEntity());
				jsonResult = jsonResult.replaceAll("[\\t\\n\\r]", "");			
				
				Log.d("getAvailableInternalMe",getAvailableInternalMemorySize());
				
				baseResponse = gson.fromJson(jsonResult, BaseResponse.class);		
			}
	        
		} catch (UnsupportedEncodingException uex) {
			baseResponse = new BaseResponse(HttpStatus.SC_BAD_REQUEST, uex.getMessage());
		} catch (ClientProtocolException cp) {
			baseResponse = new BaseResponse(HttpStatus.SC_INTERNAL_SERVER_ERROR, cp.getMessage());
		} catch (IOException io) {
			baseResponse = new BaseResponse(HttpStatus.SC_INTERNAL_SERVER_ERROR, io.getMessage());
		} catch (JsonSyntaxException je) {
			baseResponse = new BaseResponse(HttpStatus.SC_INTERNAL_SERVER_ERROR, je.getMessage());
		}		
		
		return baseResponse;
	}
	
	
	 /**
	  * Picks the largest unit that fits by taking the floor of log base unit of bytes, then
	  * indexes the prefix string at exp-1. For example, 1536 with si false gives exp 1 and
	  * 1536/1024 = 1.5, so "1.5 KiB"; with si true, 2,500,000 gives exp 2 and "2.5 MB". Values
	  * below the unit, including negatives, return plain "N B".
	  */
	 public static String humanReadableByteCount(long bytes, boolean si) {
		    int unit = si ? 1000 : 1024;
		    if (bytes < unit) return bytes + " B";
		    int exp = (int) (Math.log(bytes) / Math.log(unit));
		    String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
		    return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
		}
	 /**
	  * Multiplies the free block count of the data partition by the block size in long arithmetic.
	  * For example, 250,000 blocks of 4096 bytes is 1,024,000,000 bytes, which formatSize renders
	  * as "976MB".
	  */
	 public String getAvailableInternalMemorySize() {
		    File path = Environment.getDataDirectory();
		    StatFs stat = new StatFs(path.getPath());
		    long blockSize = stat.getBlockSize();
		    long availableBlocks = stat.getAvailableBlocks();
		    return formatSize(availableBlocks * blockSize);
		}

		/**
		 * Same calculation as getAvailableInternalMemorySize but over all blocks of the data
		 * partition, giving its full capacity.
		 */
		public String getTotalInternalMemorySize() {
		    File path = Environment.getDataDirectory();
		    StatFs stat = new StatFs(path.getPath());
		    long blockSize = stat.getBlockSize();
		    long totalBlocks = stat.getBlockCount();
		    return formatSize(totalBlocks * blockSize);
		}
		

		/**
		 * Divides by 1024 at most twice with integer division, so sizes stop at MB and fractions
		 * are dropped. For example, 5,000,000,000 bytes becomes 4,882,812 KB, then 4768 MB, shown
		 * as "4,768MB". Values below 1024 get no suffix at all.
		 */
		public String formatSize(long size) {
		    String suffix = null;

		    if (size >= 1024) {
		        suffix = "KB";
		        size /= 1024;
		        if (size >= 1024) {
		            suffix = "MB";
		            size /= 1024;
		        }
		    }

		    StringBuilder resultBuffer = new StringBuilder(Long.toString(size));

		    // Inserts commas every three digits counting from the right. For "1234567", offset 4
		    // gives "1234,567", then offset 1 gives "1,234,567", and the loop stops once the
		    // offset drops to zero or below.
		    int commaOffset = resultBuffer.length() - 3;
		    while (commaOffset > 0) {
		        resultBuffer.insert(commaOffset, ',');
		        commaOffset -= 3;
		    }

		    if (suffix != null) resultBuffer.append(suffix);
		    return resultBuffer.toString();
		}

}
