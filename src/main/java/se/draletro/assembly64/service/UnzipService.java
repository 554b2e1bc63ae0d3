/*
 * Extracts zip archives into a target folder. The artifact variant rewrites each entry path with
 * the configured extract style and can convert written files to D64. It also reports progress,
 * watches a cancelable task and free disk space, and deletes the artifact's folder when cancelled;
 * for delta installs it returns the directory entries it created. The plain variant keeps entry
 * paths unchanged, skips entries that resolve outside the target, and rethrows the first file
 * write failure. Both variants check every destination with isInsideFolder and close the zip
 * stream in a finally block.
 */
package se.draletro.assembly64.service;

import static se.draletro.assembly64.Support.formatStringAfterExtractStyle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.draletro.assembly64.CancelableTaskRegistry;
import se.draletro.assembly64.Support.EXTRACT_STYLE;
import se.draletro.assembly64.Support.JOB_TYPE;
import se.draletro.assembly64.fx.GenericMessageDialogController;
import se.draletro.assembly64.fx.ProgressBarService;
import se.draletro.assembly64.model.Artifact;
import se.draletro.assembly64.model.CancelableTask;
import se.draletro.assembly64.util.D64Converter;
import se.draletro.assembly64.util.LocalStorageUtil;

public class UnzipService
{
	private static Logger LOGGER = LoggerFactory.getLogger(UnzipService.class);
	private static UnzipService instance = new UnzipService();
	private ComponentSettingService componentSettingService = ComponentSettingService.getInstance();
	
	public static UnzipService getInstance()
	{
		return instance;
	}
	
	private UnzipService(){}
	
	
	/**
	 * Runs the artifact extraction as a non-delta install and discards the returned list, which
	 * would be empty anyway.
	 */
	public void extractZip(File source, File target, Artifact entry) throws Exception
	{
		extractZip(source, target, entry, false);
	}
	
	/**
	 * Entries are read one at a time from a single ZipInputStream, so each file's bytes must be
	 * copied before getNextEntry moves on; the loop stops at the end of the archive or as soon as
	 * the task is no longer running.
	 */
	public List<String> extractZip(File source, File target, Artifact entry, boolean isDelta) throws Exception
	{
		List<String> installedDeltaPaths = new ArrayList<>();
		EXTRACT_STYLE extractStyle = componentSettingService.getExtractStyle();
		byte[] buffer = new byte[1024];
		ZipInputStream zis = null;
		// The task is probed on every entry and every buffer copy, so a cancel broadcast
		// elsewhere, or the low-space check below, stops extraction within one 1024-byte read.
		CancelableTask cancelTask = CancelableTask.ofProbeableTask(JOB_TYPE.ARTIFACT_JOB);
		int logCtr = 0;
		
		try
		{
            FileUtils.forceMkdir(target);
            zis = new ZipInputStream(new FileInputStream(source));
            ZipEntry ze = zis.getNextEntry();
            
            // An empty archive, or a stream that is not a zip, yields no first entry; it fails
            // here instead of silently extracting nothing.
            if (ze == null)
            {
            	throw new ZipException("Invalid zipentry");
            }
            int ctr = 0;
            boolean convertD64 = componentSettingService.getConvertToD64();
            
            while (ze != null && cancelTask.isRunning())
            {
                String fileName = ze.getName();
                File newFile = null;
                // Every entry name must contain a slash, because a -1 index makes substring throw
                // outside the per-entry catch. Example: "Game/Disk 1.d64" splits into folder
                // "Game" and file "/Disk 1.d64", and only the file part is reformatted.
                int separator = fileName.indexOf("/");
                String folder = fileName.substring(0, separator);
               	String file = fileName.substring(separator);
                
               	// Release log entries keep their raw archive path; the extract style is not
               	// applied to them.
               	if (fileName.endsWith(".releaselog.json"))
               	{
               		newFile = new File(target  + File.separator + fileName);
               	}
               	else
               	{
               		newFile = new File(target  + File.separator + folder  + formatStringAfterExtractStyle(file, extractStyle));	
               	}
                // Counts every entry, including directories and rejected ones, so the progress
                // fraction tracks position in the archive.
                ctr++;
                try
                {
                	// The check runs on the rewritten path, so the final destination is what must
                	// stay inside target; an escaping entry is logged by the outer catch and
                	// skipped.
                	if (!isInsideFolder(target, newFile))
                	{
                		throw new ZipException("Entry outside target folder: " + fileName);
                	}
	            	if (ze.isDirectory())
	            	{
	            		// Only directory entries are recorded for delta installs, and they are
	            		// stored under their raw archive names, not the rewritten paths.
	            		if (isDelta)
	            		{
	            			installedDeltaPaths.add(fileName);
	            		}
	                    FileUtils.forceMkdir(newFile);
	            	}
	                else
	                {
	                	try
	                	{
		                    // Parents are created here because an archive may list files without
		                    // listing their directory entries first.
		                    FileUtils.forceMkdir(new File(newFile.getParent()));
		                    FileOutputStream fos = new FileOutputStream(newFile);
		                    int len;
		                	
		                    try
		                    {
		                    	while ((len = zis.read(buffer)) > 0 && cancelTask.isRunning())
		                    	{
		                    		fos.write(buffer, 0, len);
		                    	}
		                    }
		                    finally
		                    {
		                    	// The stream is closed before conversion so the converter reads a
		                    	// fully written file.
		                    	fos.close();
		                    }
		                    
		                    if (convertD64)
		                    {
		                   	    D64Converter.convertP00OrPrgOrT64ToD64(newFile);
		                    }
		                    
		                    if (logCtr%10 == 0)
		                    {
		                    	ProgressBarService.getInstance().setWorkerMessage(JOB_TYPE.ARTIFACT_JOB, "Installing " + newFile.getName());
		                        // Example: after 30 entries of an artifact reporting 120, the bar
		                        // is given 0.25.
		                        double finished = (double)ctr / entry.getEntries().intValue();
		                        ProgressBarService.getInstance().increase(JOB_TYPE.ARTIFACT_JOB, finished);
		                        
		                        // Below 100,000 free bytes an error dialog is shown and the cancel
		                        // broadcast makes the loop's isRunning check fail on the next read
		                        // or entry.
		                        if (target.getFreeSpace() < 100_000)
		                        {
		                        	GenericMessageDialogController.withErrorProps("Oopss...", "No space left on device!", true).show();
		    	                    CancelableTaskRegistry.getInstance().broadcastCancel(JOB_TYPE.ARTIFACT_JOB);
		                        }
		                    }	                    
	                	}
	                	catch(Exception e)
	                	{
	                		LOGGER.info("Unable to extract entry " + fileName);
	                	}
	                }
                }
                catch(Exception e)
                {
                	LOGGER.error("Unable to extract " + ze.getName());
                }
                // Advancing sits outside the per-entry try, so a failed entry still moves the
                // stream forward.
                ze = zis.getNextEntry();
            }
            
            // On cancel the artifact's whole subfolder under target is deleted, including files
            // written before the cancel.
            if (cancelTask.isCancelled())
            {
            	ProgressBarService.getInstance().setWorkerMessage(JOB_TYPE.ARTIFACT_JOB, "Cleaning out (may take a while), please wait...");
            	FileUtils.forceDelete(LocalStorageUtil.getSubdirOrFile(target, entry.getFolder()));
            }
		}
		finally
		{
			// The task is deregistered even when an exception escapes, so it does not go on
			// receiving cancel broadcasts.
			CancelableTaskRegistry.getInstance().removeListener(cancelTask);
			
	    	// Each close step has its own catch, so a failure in one, including zis still being
	    	// null when opening the file failed, neither skips the other nor replaces an exception
	    	// already propagating.
	    	try
	    	{
	    		zis.closeEntry();
	    	}
	    	catch(Exception e)
	    	{
	    		LOGGER.error("Unable to close zip");
	    	}
			try
			{
	    		zis.close();
	    	}
	    	catch(Exception e)
	    	{
	    		LOGGER.error("Unable to close zipstream");
	    	}
		}
		return installedDeltaPaths;
    }
	
	/**
	 * Extracts entries under their archive names with no settings, progress reporting or
	 * cancellation.
	 */
	public void extractZip(File source, File target) throws Exception
	{
		byte[] buffer = new byte[1024];
		ZipInputStream zis = null;
		try
		{
			FileUtils.forceMkdir(target);
	    	zis = new ZipInputStream(new FileInputStream(source));
	    	ZipEntry ze = zis.getNextEntry();
	    	
	    	if (ze == null)
	    	{
	    		throw new ZipException("Invalid zipentry");
	    	}
	    	while (ze != null)
	    	{
	            String fileName = ze.getName();
	            File newFile = new File(target + File.separator + fileName);
	            
	            // Unlike the artifact variant, an escaping entry is skipped here with an info log
	            // and nothing is thrown.
	            if (!isInsideFolder(target, newFile))
	            {
	            	LOGGER.info("Unable to extract entry " + fileName);
	            	ze = zis.getNextEntry();
	            	continue;
	            }
	            
	        	if (ze.isDirectory())
	        	{
	                FileUtils.forceMkdir(newFile);
	        	}
	            else
	            {
	            	try
	            	{
		                FileUtils.forceMkdir(new File(newFile.getParent()));
		                FileOutputStream fos = new FileOutputStream(newFile);
		                int len;
		                
		                try
		                {
		                	while ((len = zis.read(buffer)) > 0)
		                	{
		                		fos.write(buffer, 0, len);
		                	}
		                }
		                finally
		                {
		                	fos.close();
		                }
	            	}
	            	catch(Exception e)
	            	{
	            		LOGGER.info("Unable to extract entry " + fileName);
	            		// The rethrow aborts the whole extraction on the first file that cannot be
	            		// written, leaving earlier files in place.
	            		throw e;
	            	}
	            }
	            ze = zis.getNextEntry();
	    	}
		}
		finally
		{
	    	try
	    	{
	    		zis.closeEntry();
	    	}
	    	catch(Exception e)
	    	{
	    		LOGGER.error("Unable to close zip");
	    	}
			try
			{
	    		zis.close();
	    	}
	    	catch(Exception e)
	    	{
	    		LOGGER.error("Unable to close zipstream");
	    	}
		}
    }
	
	private static boolean isInsideFolder(File folder, File file) throws IOException
	{
		// Canonical paths resolve ".." and symbolic links before comparing, and Path.startsWith
		// matches whole name elements, so "/a/bc" is not counted as inside "/a/b".
		return file.getCanonicalFile().toPath().startsWith(folder.getCanonicalFile().toPath());
	}
}
