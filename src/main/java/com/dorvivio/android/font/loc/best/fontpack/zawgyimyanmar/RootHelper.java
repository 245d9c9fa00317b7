/*
 * Backs up fonts to external storage and then overwrites DroidSans.ttf and Roboto-Regular.ttf in
 * /system/fonts through a root shell. backup() must run before installFont, because installFont
 * reads its source files from the tmp and originaltmp folders that backup() fills from the app's
 * assets. Every shell command goes through SH, which starts "sh" or "su", writes one exec line to
 * it and wraps the exit code and output in a CommandResult. Each font replacement finds the
 * /system block device by parsing "mount" output, remounts it read-write, copies, sets permissions
 * and remounts read-only.
 */
package com.dorvivio.android.font.loc.best.fontpack.zawgyimyanmar;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

/**
 * RootHelper
 * Replaces system fonts through a root shell.
 */
public class RootHelper {
	/**
	 * Supplies the package name for backup paths and the AssetManager for the bundled fonts.
	 */
	public Context ctx;
	
	/**
	 * Only su is used for the mount, cat and chmod steps; sh is returned by suOrSH when root is
	 * unavailable.
	 */
	public SH sh, su;
	
	// Constants
	public static final String DESTINATION = "/system/fonts";	
	public static final int    ICS_SDK = Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	
	private static final String TAG = "com.dorvivio.android.font.loc.best.fontpack.zawgyimyanmar.root";
	/**
	 * Group 1 is the first field of a mount line whose /system is followed by whitespace, so
	 * "/dev/block/mmcblk0p9 /system ext4 ro 0 0" yields "/dev/block/mmcblk0p9", while a
	 * "/system/vendor" line does not match.
	 */
	public static final Pattern MOUNT_SYSTEM_PATTERN = Pattern.compile("([^\\s]*)\\s.*(/system)\\s.*");
	
	public RootHelper(Context ctx) {
		this.ctx = ctx;
		sh = new SH("sh");
		su = new SH("su");
	}

    /**
     * Can su be called?
     */
	public boolean canSU() {
		 return canSU (false);
	}

    /**
     * Can su be called
     */
	private Boolean can_su = null;
	/**
	 * The first call, or any call with force_check true, runs "id" under su; later calls return
	 * the cached can_su.
	 */
	public boolean canSU(boolean force_check) {
		if (can_su == null || force_check) {
			CommandResult r = su.runWaitFor("id");
			StringBuilder out = new StringBuilder();

			if (r.stdout != null)
				out.append(r.stdout).append(" ; ");
			if (r.stderr != null)
				out.append(r.stderr);

			Log.v(TAG, "canSU() su[" + r.exit_value + "]: " + out);
			// A null exit value, which runWaitFor returns when su could not be started, counts as
			// no root.
			can_su = r.success();
		}
		return can_su;
	}

	public SH suOrSH() {
		return canSU() ? su : sh;
	}
	
	/**
	 * Install one or multiple files to the DESTINATION folder via SU(root).
	 */
	public boolean installFont(String fontName) {
		// Uses &= so the second replacement is still attempted after the first fails, and true is
		// returned only when both succeed.
		boolean returnValue = true;
		
		// Get Filesystem for /system
		String filesystem = getSystemPartition();
		// Also null when no line of the mount output matches MOUNT_SYSTEM_PATTERN.
		if (filesystem == null) {
			Log.w(TAG, "Cannot find out which partition is mounted on /system");
			return false;
		}

		// A name containing "DroidSans" restores each saved original to its own name; any other
		// name copies the same bundled font over both system files.
		if (fontName.contains("DroidSans")) {
			returnValue &= replaceSystemFont(getOriginalTmpFontFolder() + "/DroidSans.ttf", "/system/fonts/DroidSans.ttf");
			returnValue &= replaceSystemFont(getOriginalTmpFontFolder() + "/Roboto-Regular.ttf", "/system/fonts/Roboto-Regular.ttf");
		} else {
			returnValue &= replaceSystemFont(getTmpFontFolder() + "/" + fontName, "/system/fonts/DroidSans.ttf");
			returnValue &= replaceSystemFont(getTmpFontFolder() + "/" + fontName, "/system/fonts/Roboto-Regular.ttf");
		}
		return returnValue;
	}
	
	/**
	 * Install fonts to /system/fonts 
	 * through the su shell
	 */
	private boolean replaceSystemFont(String path, String destination) {
		// Stays false when the source file is missing or any su step fails.
		boolean returnValue = false;
		StringBuilder sb = new StringBuilder();
		
		File fsource = new File(path);
		if (fsource.isFile()) {

			String fpath = null;
			String cc;
			
			try {
				
				fpath = getSystemPartition();
				
				// Remount /system as rw
				cc = "mount -o remount,rw " + fpath + " /system";
				sb.append(cc).append("\n");
				Log.d("-----" + "1", cc);
				// Each step is tried twice; if the second try also fails, check throws with its
				// stderr and the outer catch remounts read-only and returns false.
				if (!su.runWaitFor(cc).success()) {
					check(su.runWaitFor(cc));
				}
				
				File freplace = new File(destination);
				Log.d("-----" + "1.2", freplace.toString());
				// A destination that does not exist is skipped, and the method still returns true
				// for it.
				if (freplace.isFile()) {

					// Copy content of the source font over the destination font
					cc = "cat "+ shellQuote(path) + " > " + shellQuote(destination);
					sb.append(cc).append("\n");
					Log.d("-----" + "2", cc);		
					if (!su.runWaitFor(cc).success()) {
						check(su.runWaitFor(cc));
					}
					
					// Set permissions
					cc = "chmod 644  " + shellQuote(destination);
					sb.append(cc).append("\n");
					Log.d("-----" + "3", cc);		
					if (!su.runWaitFor(cc).success()) {
						check(su.runWaitFor(cc));
					}
					
				}

				// A separate try lets a failed read-only remount return false even though the font
				// was already written.
				try {

					// Remount /system as ro
					cc = "mount -o remount,ro " + fpath + " /system";
					sb.append(cc).append("\n");
					Log.d("-----" + "5", cc);
					check(su.runWaitFor(cc));

				} catch (Exception e) {
					Log.w(TAG, "Cannot mount /system ro :(", e);
					return returnValue;
				}

			} catch (Exception e) {
				Log.w(TAG, String.valueOf(e.getMessage()));
				// Restores read-only on a best-effort basis; this result is not checked.
				su.runWaitFor("mount -o remount,ro " + fpath + " /system");
				return returnValue;
			}
			
			Log.d("-----", sb.toString());
			returnValue = true;
		} else {
			Log.d("-----" + "1.000", "Not file..." + fsource.toString());
		}
		
		return returnValue;
	}
	
	/**
	 * Which partition is /system?
	 */
	private String getSystemPartition() {
		
		String out = null;

		// If su gives no stdout, StringReader gets null and throws, and the catch returns null.
		CommandResult cr = su.runWaitFor("mount");
		
		try {			
			LineNumberReader r = new LineNumberReader(new StringReader(cr.stdout));
			String line;
			while ((line = r.readLine()) != null) {
				Matcher m = MOUNT_SYSTEM_PATTERN.matcher(line);
				// The first matching line wins.
				if (m.matches()) {
					out = m.group(1);
					break;
				}
			}
		} catch (Exception ex) {
			Log.w(TAG, ex.getMessage(), ex);
			return null;
		}

		return out;
	}
	
	/**
	 * /sdcard/$packagename
	 */
	private String getBackupFolder() {
		String fpath = Environment.getExternalStorageDirectory() + "/"
				+ ctx.getPackageName();
		
		// Use the "legacy" path instead of "0" where that alias is available
		if (new File(Environment.getExternalStorageDirectory().getPath().replace("0", "legacy")).isDirectory()) {
			fpath = fpath.replace("0", "legacy");
		}
		return fpath;		
	}
	
	/**
	 * /sdcard/$packagename/tmp
	 */
	private String getTmpFontFolder() {
		return getBackupFolder() + "/tmp";
	}
	
	private String getOriginalTmpFontFolder() {
		return getBackupFolder() + "/originaltmp";
	}
	
	/**
	 * Yields an empty list if listing the "fonts" asset folder throws.
	 */
	ArrayList<String> getNewFonts() {
		ArrayList<String> arrayList = new ArrayList<String>();
		
		String []fonts = new String[0];
	    try {
	    	fonts = ctx.getAssets().list("fonts");
	    } catch (Exception ex) {
	    	ex.printStackTrace();
	    }
	    
	    for (String font : fonts) {
	    	Log.d(ctx.getPackageName(), "11----->" + font);
	    	arrayList.add(font);
	    }
		return arrayList;
	}
	
	ArrayList<String> getOriginalFonts() {
		ArrayList<String> arrayList = new ArrayList<String>();
		
		String []fonts = new String[0];
	    try {
	    	fonts = ctx.getAssets().list("original");
	    } catch (Exception ex) {
	    	ex.printStackTrace();
	    }
	    
	    for (String font : fonts) {
	    	Log.d(ctx.getPackageName(), "12----->" + font);
	    	arrayList.add(font);
	    }
		return arrayList;
	}
	
	/**
	 * Available fonts on /system/fonts
	 */
	ArrayList<String> getFonts() {
		
		ArrayList<String> arrayList = new ArrayList<String>();
	     	
		String  filename = "DroidSans.ttf";
		arrayList.add(filename);
		
		filename = "Roboto-Regular.ttf";
		File font = new File(DESTINATION + "/" + filename);
		
		// Roboto-Regular.ttf is listed only when it exists in /system/fonts; DroidSans.ttf is
		// always listed, and backup() checks whether it exists.
		if ((Build.VERSION.SDK_INT < ICS_SDK) || (font.exists()))  {
			if (font.exists()) {
				arrayList.add(filename);
			}
		}
		
		return arrayList;
	}
	
	/**
	 * Copy the system fonts into ext sd:/appname
	 * and the bundled asset fonts into ext sd:/appname/tmp and ext sd:/appname/originaltmp
	 */
	public boolean backup() {
		boolean returnValue = false;
		
		// Mkdir
		File fdir = new File(getBackupFolder());
		// mkdir is not recursive and its result is ignored; only fdir is checked for writability
		// before copying.
		fdir.mkdir();
		Log.d(ctx.getPackageName(), "Creating.... " + fdir);
		
		// Mkdir
		File ftmpdir = new File(getTmpFontFolder());
		ftmpdir.mkdir();
		Log.d(ctx.getPackageName(), "Creating.... " + ftmpdir);
		
		// Mkdir
		File foriginaltmpdir = new File(getOriginalTmpFontFolder());
		foriginaltmpdir.mkdir();
		Log.d(ctx.getPackageName(), "Creating.... " + foriginaltmpdir);
		
		// Backup font
		if (fdir.isDirectory() && fdir.canWrite()) {
			
			File file  = null;
			File fnewfont  = null;
			InputStream is = null;
			OutputStream os = null;
			
			try {
				
				for (String font : getNewFonts()) {
					Log.d(ctx.getPackageName(), "1----->" + font);
					is = ctx.getApplicationContext().getAssets().open("fonts/" + font);
					fnewfont = new File(getTmpFontFolder() + "/" + font);
					// Files that already exist are never overwritten, so a later run keeps the
					// first saved copy instead of saving a font the app has already replaced.
					if (!fnewfont.exists()) {
						os = new FileOutputStream(fnewfont);
						IOUtils.copy(is, os);
						IOUtils.closeQuietly(os);
					}
					IOUtils.closeQuietly(is);
				}
				
				for (String font : getOriginalFonts()) {
					Log.d(ctx.getPackageName(), "2----->" + font);
					is = ctx.getApplicationContext().getAssets().open("original/" + font);
					fnewfont = new File(getOriginalTmpFontFolder() + "/" + font);
					if (!fnewfont.exists()) {
						os = new FileOutputStream(fnewfont);
						IOUtils.copy(is, os);
						IOUtils.closeQuietly(os);
					}
					IOUtils.closeQuietly(is);
				}
				
				for (String font : getFonts()) {
					Log.d(ctx.getPackageName(), "3----->" + font);
					file = new File(DESTINATION + "/" + font);
					if (file.exists()) {
						is = new FileInputStream(file);
						fnewfont = new File(getBackupFolder() + "/" + font);
						if (!fnewfont.exists()) {
							os = new FileOutputStream(fnewfont);
							IOUtils.copy(is, os);
							IOUtils.closeQuietly(os);
						}
						IOUtils.closeQuietly(is);
					}							
				}
				
				// Reached only if every copy succeeds; any exception leaves false, and finally
				// closes the last streams that were opened.
				returnValue = true;
			} catch (Exception ex) {
				Log.w(TAG, TAG + ex);
				if (ex != null) {
					ex.printStackTrace();
				}
				
			} finally {
				IOUtils.closeQuietly(is);
				IOUtils.closeQuietly(os);
			}
		}
		
		// Log
		if (returnValue) {
			Log.d(TAG, "Fonts were copied into the " + fdir);
		}
		
		return returnValue;
	}
	
	public class CommandResult {
		public final Integer exit_value;
		public final String stdout;
		public final String stderr;

		CommandResult(Integer exit_value_in, String stdout_in, String stderr_in) {
			exit_value = exit_value_in;
			stdout = stdout_in;
			stderr = stderr_in;
		}

		CommandResult(Integer exit_value_in) {
			this(exit_value_in, null, null);
		}

		public boolean success() {
			// A null exit value means the process never started or the wait was interrupted, and
			// it counts as failure.
			return exit_value != null && exit_value == 0;
		}
	}

	/**
	 * Run command with shell
	 */
	public class SH {
		// Change to "su" for root shell
		private String SHELL = "sh";

		public SH(String SHELL_in) {
			SHELL = SHELL_in;
		}
		
		/**
		 * Run command
		 */
		public Process run(String s) {
			Process process = null;
			try {
				// Sends the command on the shell's stdin with exec, so the shell is replaced by
				// the command and the exit code is the command's own.
				process = Runtime.getRuntime().exec(SHELL);
				DataOutputStream toProcess = new DataOutputStream(
						process.getOutputStream());
				toProcess.writeBytes("exec " + s + "\n");
				toProcess.flush();
				// Closing stdin ends the shell's input after the single command.
				toProcess.close();
			} catch (Exception e) {
				Log.e(TAG, "Exception while trying to run: '" + s + "' " + e.getMessage());
				process = null;
			}
			return process;
		}

		/**
		 * Get Stream
		 */
		private String getStreamLines(InputStream is) {
			StringBuffer out = null;
			DataInputStream dis = new DataInputStream(is);

			try {
				// Reads only what available() reports once the process has exited, and returns
				// null when a stream has no bytes.
				if (dis.available() > 0) {
					out = new StringBuffer(dis.readLine());
					while (dis.available() > 0) {
						out.append("\n").append(dis.readLine());
					}
				}
				dis.close();
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage());
			}

			if (out == null) {
				return null;
			}
			return out.toString();
		}

		/**
		 * Run command and wait to finish
		 */
		public CommandResult runWaitFor(String s) {
			// Waits for exit before reading stdout and stderr, so no output is captured while the
			// command runs.
			Process process = run(s);

			Integer exit_value = null;
			String stdout = null;
			String stderr = null;
			
			if (process != null) {
				try {
					exit_value = process.waitFor();

					stdout = getStreamLines(process.getInputStream());
					stderr = getStreamLines(process.getErrorStream());
					process.destroy();
				} catch (InterruptedException e) {
					Log.e(TAG, "runWaitFor " + e.toString());
				} catch (NullPointerException e) {
					Log.e(TAG, "runWaitFor " + e.toString());
				}
			}

			return new CommandResult(exit_value, stdout, stderr);
		}
	}
	
    private static void check(CommandResult r) throws Exception {
        // Turns a failed result into an exception whose message is the command's stderr, which may
        // be null.
        if (!r.success())
            throw new Exception(r.stderr);
    }

    private static String shellQuote(String s) {
        // Wraps the string in single quotes and rewrites each quote as '\'' so paths with spaces
        // or quotes stay one argument, for example it's becomes 'it'\''s'.
        return "'" + s.replace("'", "'\\''") + "'";
    }
	
	 /**
     * Verify SDCard is available.
     */
    private boolean SDpresent()
    {
        // True only when external storage reports MEDIA_MOUNTED; read-only mounts return false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

}
