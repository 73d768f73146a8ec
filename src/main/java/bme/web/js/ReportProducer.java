/*
 * Builds an HTML report by collecting script text in a buffer and wrapping it with asset files.
 * Callers open a script block with putJSHeader, add variables and statements with putVar and
 * putFun, and close it with putJSFooter. The buffer is written raw, so those calls decide whether
 * the result is valid markup. saveToFile and saveToDropbox then write the same sequence: header,
 * webix script and styles, the buffer, the named template script and the footer. The output goes
 * either to a local export file or to a temporary file that is uploaded to Dropbox.
 */
package bme.web.js;

import android.content.Context;

import bme.database.sqlobjects.Event;
import bme.utils.android.BZAssetManager;
import bme.utils.io.BZDropbox;
import bme.utils.io.BZFiles;
import bme.utils.io.BZRoutes;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ReportProducer {

    ////////////////////////////////////////////////////
    // private functions
    private String getReportName(String reportName) {
        // Names look like name_yyyy-MM-dd_HH-mm-ss.html; Locale.US keeps the digits ASCII whatever
        // the device locale.
        String nowString = (new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US)).format(new Date());
        return reportName.concat("_").concat(nowString).concat(".html");
    }

    private String getReportName(String reportDir, String reportName) {
        String nowString = (new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US)).format(new Date());
        // reportDir is prepended with no separator, so it must end with a slash, as
        // DROPBOX_REPORTS_DIR does.
        return reportDir.concat(reportName).concat("_").concat(nowString).concat(".html");
    }

    private String getReportDir(String reportName, boolean fullPath) {
        String nowString = (new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US)).format(new Date());
        // The timestamp follows the report name directly, without an underscore, under either the
        // full report path or the relative directory.
        String result = fullPath == true ? BZRoutes.getReportDirectoryFullPath() : BZRoutes.REPORT_DIRECTORY;
        return result.concat("/").concat(reportName).concat(nowString);
    }

    ////////////////////////////////////////////////////
    // static data
    private static String COMMON_REPORT_DIR = "reports/";
    private static String COMMON_TEMPLATE_DIR = "reports/common";
    private static String REPORT_PARTIAL_HEADER = "reports/partial/index_header.html";
    private static String REPORT_PARTIAL_FOOTER = "reports/partial/index_footer.html";
    private static String REPORT_COMMON_WEBIX_JS = "reports/common/webix.js";
    private static String REPORT_COMMON_WEBIX_CSS = "reports/common/webix.css";
    private static String REPORT_COMMON_WEBIX_BB = "reports/common/webixbb.css";
    private static String FONTS_TEMPLATE_DIR = "web/codebase/fonts";
    private static String DATA_FILE_NAME = "data.js";
    private static String HTML_TAG_JS_START = "<script type=\"text/javascript\">";
    private static String HTML_TAG_JS_END = "</script>";
    private static String HTML_TAG_CSS_START = "<style type=\"text/css\">";
    private static String HTML_TAG_CSS_END = "</style>";

    private static String DROPBOX_REPORTS_DIR = "Reports/";

    ////////////////////////////////////////////////////
    // public functions
    private StringBuilder mData;

    public ReportProducer() {
    super();
    // Holds all script text added by the put methods; both save methods write it unchanged and
    // never clear it.
    mData = new StringBuilder(4096);
}

    public void putJSHeader() {
        mData.append(HTML_TAG_JS_START);
    }

    public void putJSFooter() {
        // A line break is added only after existing content.
        if (mData.length() > 0) {
            mData.append("\r\n");
        }
        mData.append(HTML_TAG_JS_END);
    }

    public void putVar(String varName, String varValue) {
        // Nothing is added when the name or the value is empty. The value is inserted verbatim, so
        // it must already be valid JavaScript, such as a JSON array.
        if (!varName.isEmpty() && !varValue.isEmpty()) {
            if (mData.length() > 0) {
                mData.append("\r\n");
            }
            mData.append("var ");
            mData.append(varName);
            mData.append(" = ");
            mData.append(varValue);
            mData.append(";");
        }
    }

    public void putFun(String funBody) {
        // Empty bodies are skipped; otherwise a semicolon is appended after the body.
        if (!funBody.isEmpty()) {
            if (mData.length() > 0) {
                mData.append("\r\n");
            }
            mData.append(funBody);
            mData.append(";");
        }
    }

    public File saveToFile(Context context, String templateName) {
        // The template script is the asset reports/<name>.js, and the output file is named after
        // the template with a timestamp.
        String templateDir = COMMON_REPORT_DIR.concat(templateName) + ".js";
        String outputFile = getReportName(templateName);
        File result = null;

    try {
        File file = BZFiles.getExportFile(context, outputFile);
        FileOutputStream outputStream =  new FileOutputStream(file);
        try {

            BZAssetManager.addAssetToStream(context, outputStream, REPORT_PARTIAL_HEADER, "", "");
            BZAssetManager.addAssetToStream(context, outputStream, REPORT_COMMON_WEBIX_JS, HTML_TAG_JS_START, HTML_TAG_JS_END);
            BZAssetManager.addAssetToStream(context, outputStream, REPORT_COMMON_WEBIX_CSS, HTML_TAG_CSS_START, HTML_TAG_CSS_END);
            BZAssetManager.addAssetToStream(context, outputStream, REPORT_COMMON_WEBIX_BB, HTML_TAG_CSS_START, HTML_TAG_CSS_END);

            // The buffer is written after the webix library and before the template script, so
            // scripts, which run in document order, see the library and the data variables already
            // defined.
            BZFiles.addStringBuilderToOutputStream(mData, outputStream);

            BZAssetManager.addAssetToStream(context, outputStream, templateDir, HTML_TAG_JS_START, HTML_TAG_JS_END);
            BZAssetManager.addAssetToStream(context, outputStream, REPORT_PARTIAL_FOOTER, "", "");
        } finally {
            // The stream is closed even if an asset write fails, and in that case the file is not
            // returned.
            outputStream.close();
        }
        result = file;

    } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
        Event.write(context, e);
    } catch (IOException e) {
        e.printStackTrace();
        Event.write(context, e);
    }

    // Null means writing failed; the exception is also passed to Event.write.
    return result;
}

    public boolean saveToDropbox(Context context, String accessToken, String templateName) {
        boolean result = false;
        // Returns false without doing any work when there is no token or no client could be
        // created.
        if (accessToken != null) {
            DbxClientV2 client = BZDropbox.getClient(accessToken);
            if (client != null) {
                String templateDir = COMMON_REPORT_DIR.concat(templateName) + ".js";
                String uploadDir = getReportName(DROPBOX_REPORTS_DIR, templateName);

                File tempFile = null;
                boolean written = false;
                try {
                    // The report is fully written to a temporary file in the cache directory
                    // before upload, so a failed write never starts an upload.
                    tempFile = File.createTempFile("xch", "xcr", context.getCacheDir());
                    FileOutputStream outputStream =  new FileOutputStream(tempFile);
                    try {

                        BZAssetManager.addAssetToStream(context, outputStream, REPORT_PARTIAL_HEADER, "", "");
                        BZAssetManager.addAssetToStream(context, outputStream, REPORT_COMMON_WEBIX_JS, HTML_TAG_JS_START, HTML_TAG_JS_END);
                        BZAssetManager.addAssetToStream(context, outputStream, REPORT_COMMON_WEBIX_CSS, HTML_TAG_CSS_START, HTML_TAG_CSS_END);
                        BZAssetManager.addAssetToStream(context, outputStream, REPORT_COMMON_WEBIX_BB, HTML_TAG_CSS_START, HTML_TAG_CSS_END);

                        BZFiles.addStringBuilderToOutputStream(mData, outputStream);

                        BZAssetManager.addAssetToStream(context, outputStream, templateDir, HTML_TAG_JS_START, HTML_TAG_JS_END);
                        BZAssetManager.addAssetToStream(context, outputStream, REPORT_PARTIAL_FOOTER, "", "");
                    } finally {
                        outputStream.close();
                    }
                    written = true;

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // A partly written file is deleted; otherwise the file is uploaded and then
                // deleted, whether or not the upload succeeded.
                if (tempFile != null && !written) {
                    tempFile.delete();
                } else if (tempFile != null) {
                    FileInputStream input = null;
                    try {
                        input = new FileInputStream(tempFile);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }

                    if (input != null) {
                        try {
                            // Uploads to /Reports/<name>_<timestamp>.html; result becomes true
                            // only after uploadAndFinish returns.
                            client.files().uploadBuilder("/" + uploadDir).uploadAndFinish(input);
                            result = true;
                        } catch (DbxException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    tempFile.delete();
                }
            }
        }

        return result;
    }

    public String translateFormatToWebix(String sqliteFormat) {
        // The argument is not read; the same webix pattern, year-month-day and hours:minutes with
        // %i for minutes, is always returned.
        String result = "%Y-%m-%d %H:%i";
        return result;
    }

}
