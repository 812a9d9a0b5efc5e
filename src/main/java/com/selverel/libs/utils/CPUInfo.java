/*
 * Detects the CPU family from /proc/cpuinfo as armv7, armv6, x86 or mips, or null if nothing
 * matches, and caches a non-null result in a static field; getCPUCat returns the whole file as
 * text.
 */
package com.selverel.libs.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

public class CPUInfo {
	static String cpuArch = null;
	private final static String TAG = "CPUInfo";

	public static String getArchitecture() {
		// A null result is not cached, so a failed detection rereads the file on every call.
		if( cpuArch != null) return cpuArch;
		
		File f = new File("/proc/cpuinfo");
		InputStream is = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		// A missing file or read error is swallowed; the result is whatever cpuArch held by then.
		try {
			is = new FileInputStream(f);
			isr = new InputStreamReader(is);
			br = new BufferedReader(isr,1024);
			String line = null;
			while( (line = br.readLine()) != null ){
				Log.d(TAG,"read: "+line);
				line = line.toLowerCase(Locale.US);
				// Only text after the first colon is examined; lines with no colon or a leading
				// colon are skipped.
				int pos = line.indexOf(":");
				if( pos > 0 ){
					String tag = line.substring(pos+1);
					// Later matching lines overwrite earlier results, except that armv6 never
					// replaces armv7.
					if( tag.contains("armv7")||tag.contains("cortex")){
						cpuArch = "armv7";
					}
					else if( tag.contains("x86")){
						cpuArch = "x86";
					}
					else if( tag.contains("armv6") ){
						if( cpuArch == null || !cpuArch.equals("armv7")){
							cpuArch = "armv6";
						}
					}
					else if( tag.contains("mips") ){
						cpuArch = "mips";
					}
					// Example: a value of "armv8 processor" is cut to "armv8"; the digits after
					// index 4 give 8, which is at least 7, so the result is armv7.
					pos = tag.indexOf("armv");
					if( pos >= 0 ){
						tag = tag.substring(pos);
						int i = 4;
						for(; i < tag.length(); i++){
							char ch = tag.charAt(i);
							if( ch < '0' || ch > '9')
								break;
						}
						tag = tag.substring(0,i);
						String num = tag.substring(4);
						int thenum = 0;
						// No digits after "armv" leaves an empty string, the parse fails and
						// thenum stays 0.
						try{thenum = Integer.parseInt(num);}catch(Exception e){}
						if( thenum >= 7 ){
							cpuArch = "armv7";
						}
					}
				}
			}//while
			br.close();br=null;
			isr.close();isr=null;
			is.close();is=null;
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		finally
		{
			try{
				if( br != null ){br.close();br=null;}			
				if( isr != null ){isr.close();isr=null;}			
				if( is != null ){is.close();is=null;}
			}catch(IOException e){}
		}
		Log.d(TAG,"CPU arch = "+cpuArch);
		return cpuArch;
	}
	public static String getCPUCat() {
		File f = new File("/proc/cpuinfo");
		InputStream is = null;
		StringBuffer ret = new StringBuffer();
		try {
			is = new FileInputStream(f);
			List<String> list = IOUtils.readLines(is);
			IOUtils.closeQuietly(is);
			is = null;
			for( int i = 0; i < list.size(); i++ ){
				// Every line, the last included, ends with a newline; on error the result is an
				// empty string.
				ret.append(list.get(i)+"\n");
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		finally
		{
			IOUtils.closeQuietly(is);
		}
		return ret.toString();
	}
}
