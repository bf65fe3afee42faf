/*
 * Installs a process-wide uncaught-exception hook that appends each crash's stack trace to a log
 * file on external storage, then hands the exception to whatever default handler was in place
 * before. The single instance comes from getInstance, and nothing is hooked until init is called,
 * which records the previous handler and replaces it. Logging therefore always runs before the
 * previous handler.
 */
package com.telvitor.aima.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	//系统默认的UncaughtException处理类
        private Thread.UncaughtExceptionHandler mDefaultHandler;
        //CrashHandler实例
        private static CrashHandler INSTANCE = new CrashHandler();
        public static final String TAG = CrashHandler.class.getSimpleName();
        /** 保证只有一个CrashHandler实例 */ 
        private CrashHandler(){
        }
        
        /** 获取CrashHandler实例 ,单例模式 */ 
        public static CrashHandler getInstance(){ 
                return INSTANCE; 
        } 
        
        /** 
         * 初始化
         */ 
        public void init(Context ctx)
        {
                //获取系统默认的UncaughtException处理器
                mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
                //设置该CrashHandler为程序的默认处理器 
                Thread.setDefaultUncaughtExceptionHandler(this); 
        }

		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			   handleException(ex);
			   // 交给系统默认的处理器结束进程
			   if (mDefaultHandler != null) {
				   mDefaultHandler.uncaughtException(thread, ex);
			   }
		}
		/** 
         * 自定义错误处理,把异常信息写入日志文件. 
         * @param ex 
         * @return 总是返回true. 
         */ 
		private boolean handleException(Throwable ex)
		{
                // A null throwable is ignored; the result is true in every case and the caller
                // does not use it.
                if (ex == null)
                {
                        return true;
                }
                saveErrorLog(ex);
                return true;
        }
		public void saveErrorLog(Throwable excp) 
	    { 
	        excp.printStackTrace(); 
	        String logFileName = "errorlog.txt";
	        String path = ""; 
	        FileWriter fw = null; 
	        PrintWriter pw = null; 
	        try { 
	            // Without mounted external storage, path stays empty and the method returns below
	            // without writing anything.
	            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){ 
	                path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Bodyguards/Log/"; 
	                File dir = new File(path); 
	                if (!dir.exists()){ 
	                    dir.mkdirs(); 
	                } 
	                path = path + logFileName; 
	            } 
	            if(path == ""){ 
	            	Log.e("aaaaa", "没有路径");
	            	return;
	            }else{ 
	                File file = new File(path); 
	                if (!file.exists()) {
	                    file.createNewFile(); 
	                } 
	                // Opened in append mode, so successive crashes accumulate in one file, each
	                // preceded by a dashed line holding the local time.
	                fw = new FileWriter(file, true); 
	                pw = new PrintWriter(fw); 
	                pw.println("--------------------" + (new Date()).toLocaleString() + "---------------------"); 
	                excp.printStackTrace(pw); 
	                pw.close(); 
	                fw.close(); 
	            }
	        } catch (Exception e2) { 
	            e2.printStackTrace(); 
	        } finally { 
	            // These closes cover the exception path; on success the writers are already closed
	            // and the repeated calls change nothing.
	            if (pw != null) { pw.close(); } 
	            if (fw != null){try {
					fw.close();
				} catch (IOException e) {
				}} 
	        }
	        return; 
	    } 
}
