/*
 * Gathers string constants shared across the app: key names for user info, edit counts, an
 * auto-save help tip, server settings and base URLs, plus display text. The largest,
 * RTE_FILE_CONTENTS, is a whole HTML page that loads jQuery and the SCEditor rich-text editor from
 * relative asset paths, with a toolbar for bold, italic, underline, lists, colour and a custom
 * save button. On load the page fills its textarea and title from
 * window.javascriptAccessor.getLanguageData() and getEditLanguageTitle(). Save sends the editor
 * text back through setEditedLanguageData, so any object exposed to the page under that name must
 * provide all three methods.
 */
package com.welrolor.fieldapp.util;

/**
 * Fields of an interface are implicitly public, static and final, so the static final modifiers
 * add nothing, and any class implementing Constants can use these names without a prefix.
 */
public interface Constants {

    static final String USER_INFO = "userInfo";

    static final String CURRENT_EDITS = "currentEdits";
    /**
     * Unlike CURRENT_EDITS this value starts with a capital letter; string keys compare
     * case-sensitively, so it must be used exactly as spelled.
     */
    static final String TOTAL_EDITS = "TotalEdits";

    /** AUTO HELP TIP PREF **/
    static final String HELP_TIP_KEY = "edr.autosave.helptip";
    /**
     * Pairs with HELP_TIP_KEY: one is a dotted name and the other a camel-case flag name, and both
     * are only names, not the flag values themselves.
     */
    static final String DONT_SHOW_AUTO_REPORT_SAVE_HELP_TIP = "dontShowAutoReportSaveHelpTip";

    /** RTE **/
    static final String RTE_FILE_CONTENTS = "<!DOCTYPE html> <html>\t<head>\t\t<meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\" />\t<title>EDR Mobile 2.0 - Edit Language</title><script type=\"text/javascript\" src=\"//ajax.googleapis.com/ajax/libs/jquery/1.11.0/jquery.min.js\"></script><link rel=\"stylesheet\" href=\"../../../../../../assets/minified/themes/default.min.css\" type=\"text/css\" media=\"all\" /><script src=\"../../../../../../assets/minified/jqueryui.js\"></script><script src=\"../../../../../../assets/minified/jquery.sceditor.min.js\"></script><style>\t\t\thtml {\t\t\t\tfont-family: Arial, Helvetica, sans-serif;\t\t\t\tfont-size: 13px;\t\t\t}form div {\t\t\t\tpadding: .5em; \t\t\t}\t\t\tcode:before {\t\t\t\tposition: absolute;\t\t\t\tcontent: 'Code:';\t\t\t\ttop: -1.35em;\t\t\t\tleft: 0;\t\t\t}code {\t\t\t\tmargin-top: 1.5em;\t\t\t\tposition: relative;\t\t\t\tbackground: #eee;\t\t\t\tborder: 1px solid #aaa;\t\t\t\twhite-space: pre;\t\t\t\tpadding: .25em;\t\t\t\tmin-height: 1.25em;\t\t\t}code:before, code {\t\t\t\tdisplay: block;\t\t\t\ttext-align: left;\t\t\t}.sceditor-button-save div { \t\t\t\tbackground: url('../../../../../../assets/minified/themes/icons.png');\t\t\t  \tbackground-repeat: no-repeat;  \t\t\t\twidth: 16px;  \t\t\t\theight: 16px;\t\t\t\tbackground-position: 0px -456px; }</style><style type=\"text/css\"> *:not(input):not(textarea) {\t\t\t-webkit-user-select: none; /* disable selection/Copy of android webview */ \t\t\t-webkit-touch-callout: none; /* disable the android popup when long-press on a link */\t\t}</style><script> var loadCSS = function(url, callback){\t\t\t\tvar link = document.createElement('link');\t\t\t\tlink.type = 'text/css';\t\t\t\tlink.rel = 'stylesheet';\t\t\t\tlink.href = url;\t\t\t\tlink.id = 'theme-style';\t\t\t\tdocument.getElementsByTagName('head')[0].appendChild(link);\t\t\t\tvar img = document.createElement('img');\t\t\t\timg.onerror = function(){\t\t\t\t\tif(callback) callback(link);\t\t\t\t}\t\t\t\timg.src = url;\t\t\t}$(document).ready(function() { \t\t\t\t$.sceditor.command.set(\"save\", {\t\t\t\t\texec: function() {\t\t\t\t\t\tvar textEditedValue = $('textarea').sceditor('instance').val();\t\t\t\t\t\twindow.javascriptAccessor.setEditedLanguageData(textEditedValue);\t\t\t\t\t},\t\t\t\t\ttooltip: \"Save\"\t\t\t\t});\t\t\tvar initEditor = function() {\t\t\t\t\t$(\"textarea\").sceditor({\t\t\t\t\t\tplugins: 'default',\t\t\t\t\t\tstyle: \"../../../../../../assets/minified/jquery.sceditor.default.min.css\",\t\t\t\t\t\ttoolbar: \"bold,italic,underline|bulletlist,color|save\",\t\t\t\t\t\twidth: \"100%\",\t\t\t\t\t\theight: 300\t\t\t\t\t});\t}; $(\"#theme\").change(function() {\t\t\t\t\tvar theme = \"../../../../../../assets/minified/themes/\" + $(this).val() + \".min.css\";\t\t\t\t\t$(\"textarea\").sceditor(\"instance\").destroy();\t\t\t\t\t$(\"link:first\").remove();\t\t\t\t\t$(\"#theme-style\").remove();\t\t\t\t\tloadCSS(theme, initEditor);\t\t\t\t}); initEditor();var languageValue =  window.javascriptAccessor.getLanguageData(); \t\t\t\tvar editLanguageTitle = window.javascriptAccessor.getEditLanguageTitle(); \t\t\t\t$('#edit_language_title center').text(editLanguageTitle);\t\t\t\t$('textarea').sceditor('instance').val(languageValue, false);\t\t});</script></head><body><form action=\"\" method=\"post\"><div>\t\t\t  \t<div id=\"edit_language_title\" name=\"edit_language_title\"><center>Edit Language</center> </div>\t\t\t\t<textarea id=\"bbcode_field\" name=\"bbcode_field\" style=\"height:200px;width:500px;\"></textarea>            </div></form></body></html>";

    static final String REQUIRED_FIELD_MISSING_MESSAGE = "Required";
    /**
     * Joining "Site" and "North" with this separator gives "Site, North".
     */
    static final String HEADER_DISPLAY_TEXT_SEPARATOR = ", ";
    /**
     * These three hold dotted key names, not a host, user name or password.
     */
    static final String FTP_HOST = "ftp.host";
    static final String FTP_USER = "ftp.user";
    static final String FTP_PASS = "ftp.pass";

        static final String BASE_URL_KEY_V2 = "base.url.release.v2";
        static final String BASE_URL_KEY = "base.url.release";
}
