/*
 * Crash logger that installs itself as the process default uncaught-exception handler when
 * constructed, remembering the previous one. On a crash it gathers package and Build fields into
 * an ordered map, writes them plus the stack trace to a crash- file in the given directory or, if
 * that directory does not exist, in the app's files directory, and passes the trace to the
 * onEventException hook. Whether the previous handler then runs or the process is killed depends
 * on handleException's result.
 */
package com.norbelor.lib.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;

import com.norbelor.lib.util.FileUtils;
import com.norbelor.lib.util.Utils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class BaseUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
  private final Thread.UncaughtExceptionHandler mDefaultHandler;
  /**
   * Empty when a null File is passed; a File with an empty path does not exist, so reads and
   * writes then use the files directory.
   */
  protected final String mPath;
  protected final Context mApplicationContext;
  protected final DateFormat mDateFormat;
  /**
   * LinkedHashMap keeps insertion order, so the file lists sections and fields in the order
   * collected; entries persist across calls and repeated keys are overwritten.
   */
  protected final Map<String, String> mDeviceInfo;
  
  public BaseUncaughtExceptionHandler(Context context, File path) {
      this(context, (null != path) ? path.getAbsolutePath() : "");
  }

  public BaseUncaughtExceptionHandler(Context context, String path) {
    this.mPath = path;

    if (!TextUtils.isEmpty(mPath)) {
      new File(mPath).mkdirs();
    }

    mApplicationContext = context.getApplicationContext();
    mDateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
    mDeviceInfo = new LinkedHashMap<String, String>();
    mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler(this);
  }

  @Override
  public void uncaughtException(Thread thread, Throwable throwable) {
    // The base handleException always returns false, so unless a subclass returns true the
    // previous default handler receives the crash after the log is written.
    if (!handleException(thread, throwable)) {
      mDefaultHandler.uncaughtException(thread, throwable);
    } else {
      try {
        // A subclass returning true gets a 1.5 second pause before the process kills itself.
        Thread.sleep(1500);
      } catch (InterruptedException e) {
      }

      android.os.Process.killProcess(android.os.Process.myPid());
      System.exit(-1);
    }
  }
  
  public File getLatestLog() {
      File dir = new File(mPath);
      if (!dir.exists()) {
          dir = mApplicationContext.getFilesDir();
      }
      
      File[] files = dir.listFiles(new FilenameFilter() {
          @Override
          public boolean accept(File dir, String filename) {
              return filename.startsWith("crash-");
          }
      });
      
      if (null != files && files.length > 0) {
          if (files.length == 1) {
              return files[0];
          }
          
          // 按修改日期降序排列
          Comparator<File> fileComparator = new Comparator<File>() {
              @Override
              public int compare(File lhs, File rhs) {
                  long lhsModified = lhs.lastModified();
                  long rhsModified = rhs.lastModified();
                  return rhsModified > lhsModified ? 1 : (rhsModified < lhsModified ? -1 : 0);
              }
          };
          
          // If the sort throws, a single pass keeps the file with the largest timestamp; files
          // whose lastModified is 0 are never picked, so the result can be null.
          try {
              Arrays.sort(files, fileComparator);
              return files[0];
          } catch (Throwable e) {
              long lastModified = 0;
              File latestFile = null;
              for (File file : files) {
                  if (file.lastModified() > lastModified) {
                      latestFile = file;
                      lastModified = file.lastModified();
                  }
              }
              return latestFile;
          }
      }
      return null;
  }

  protected void collectProductInfo() {
    String packageName = mApplicationContext.getPackageName();
    mDeviceInfo.put("PackageName", packageName);

    PackageInfo pi = Utils.getPackageInfo(mApplicationContext, packageName);
    if (null != pi) {
      mDeviceInfo.put("VersionName", pi.versionName);
      mDeviceInfo.put("VersionCode", String.valueOf(pi.versionCode));
    }
  }
  
  /**
   * Overriding this to return true sends the crash down the sleep-and-kill path in
   * uncaughtException instead of the previous handler.
   */
  public boolean handleException(Thread thread, Throwable throwable) {
    collectDeviceInfo();
    saveStackTrace(throwable);
    
    return false;
  }
  
  private void collectDeviceInfo() {
    try {
      // Bracketed keys with empty values act as section headers, written as [Product]= in the
      // file.
      mDeviceInfo.put("[Product]", "");
      collectProductInfo();
    } catch (Exception e) {
    }

    mDeviceInfo.put("[Device]", "");
    // Reads every public static field of Build reflectively; a field whose value is null or
    // unreadable throws and is skipped.
    Field[] fields = Build.class.getFields();
    for (Field field : fields) {
      try {
        mDeviceInfo.put(field.getName(), field.get(null).toString());
      } catch (Exception e) {
      }
    }
    
    mDeviceInfo.put("SDK", String.valueOf(Build.VERSION.SDK_INT));
  }
    
  protected void saveStackTrace(Throwable throwable) {
    StringBuilder sb = new StringBuilder();

    for (Map.Entry<String, String> entry : mDeviceInfo.entrySet()) {
      sb.append(entry.getKey()).append('=').append(entry.getValue()).append("\n");
    }
    
    sb.append("\n[Exception]\n");

    Writer writer = new StringWriter();
    PrintWriter printWriter = new PrintWriter(writer);
    throwable.printStackTrace(printWriter);
    Throwable cause = throwable.getCause();
    while (cause != null) {
      cause.printStackTrace(printWriter);
      cause = cause.getCause();
    }
    printWriter.close();
    String stackTrace = writer.toString();
    // The hook receives only the stack trace text, without the device info lines.
    onEventException(mApplicationContext, stackTrace);
    sb.append(stackTrace);
    
    // Named crash- plus the time as yyyyMMdd-HHmmss, matching getLatestLog's prefix filter; two
    // crashes in the same second share one file name.
    String fileName = "crash-" + mDateFormat.format(new Date()) + ".txt";
    File dir = new File(mPath);
    if (dir.exists()) {
      saveStackTrace(sb, dir, fileName);
    } else {
      saveStackTrace(sb, mApplicationContext.getFilesDir(), fileName);
    }
  }
  
  protected void onEventException(Context context, String errorLog) {
  }
  
  /**
   * Write failures are swallowed so a failed save does not throw out of the crash path.
   */
  private void saveStackTrace(StringBuilder stackTrace, File path, String name) {
    try {
      FileUtils.stringToFile(new File(path, name), stackTrace.toString());
    } catch (Throwable t) {
    }
  }
}
