package blues;

import java.io.Closeable;
import java.io.File;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Container of client related data and systems */
public class Container
    implements Closeable
{
	/** Container ID */
	int id;
	/** Container thread group */
	ContainerThreadGroup threadGroup;
	/** Thread pool for invoking action */
	ThreadPoolExecutor actionThreads;
	/** Container private class loader */
	ClientClassLoader clientClassLoader = new ClientClassLoader(this);
	/** Cache of actions by name */
	HashMap<String, Action> actions = new HashMap<>();
	/** Cleanups */
	ArrayList<Closeable> cleanups = new ArrayList<Closeable>();
	/** Class code transformers */
	HashMap<String, ClassCodeTransformer> transformers = new HashMap<>();
	
	/** Container log */
	Log log = new Log();
	
	/** Security manager of container */
	public SecurityManager securityManager = null;

	/** Local container */
	static Container local = null;

	/** Construct container with specified ID. */
    Container(int containerID)
    {
    	id = containerID;
    	
    	// The group is created as a child of the constructing thread's group; my() finds this
    	// container from any thread placed in it.
    	threadGroup = new ContainerThreadGroup("blues.Container#" + Integer.toString(containerID), this);
    	// The factory is set before any task is submitted, so every pool thread joins the
    	// container group and Container.my() resolves to this container inside actions and
    	// cleanups.
    	actionThreads = (ThreadPoolExecutor) Executors.newCachedThreadPool();
    	actionThreads.setThreadFactory(threadGroup);
    }
    
    /** Get container ID */
    public int id() { return id; }
    
    /**
     * Get container of current thread.
     * 
     * @return container of current thread, or null if the current thread does not belong to a container
     */
    public static Container my()
    {
    	// Walks from the current group up through its parents; the nearest ContainerThreadGroup
    	// wins, so nested containers resolve to the innermost.
    	ThreadGroup group = Thread.currentThread().getThreadGroup();
    	while (group != null)
    	{
    		if (group instanceof ContainerThreadGroup)
    			return ((ContainerThreadGroup)group).container;
    		
    		group = parentThreadGroup(group);
    	}
    	
    	return null;
    }

    /** Get parent tread group with privileges */
    private static ThreadGroup parentThreadGroup(final ThreadGroup group)
    {
        // getParent may run an access check under a security manager; the privileged block lets
        // restricted action code still walk up to the root.
        return (ThreadGroup)AccessController.doPrivileged(new PrivilegedAction()
        {
			public Object run() { return group.getParent(); }
        });
    }
    
    /**
     * Get container associated with the specified class loader.
     * 
     * @param loader class loader
     * @return associated container or null
     */
    public static Container getContainer(ClassLoader loader)
    {
    	// Walks up the delegation chain; the nearest ClientClassLoader wins. A null loader, or a
    	// chain without a ClientClassLoader, gives null.
    	while (null != loader)
    	{
    		if (loader instanceof  ClientClassLoader)
    			return ((ClientClassLoader)loader).container;
    		loader = loader.getParent();
    	}
    	
    	return null;
    }
    
    /** Get container class loader */
    public AccessibleClassLoader getClassLoader()
    {
    	return clientClassLoader;
    }
    
    /** Get class code transformer, if any */
    public ClassCodeTransformer getTransformer(String name)
    { return transformers.get(name); }
    
    /** Add class code transformer */
    public void addTransformer(String name, ClassCodeTransformer transformer)
    { transformers.put(name, transformer); }

    /** Perform specified action */
    public void execAction(final String actionName, final Blob action, final Action handler)
    {
    	// Runs asynchronously and returns at once. Any Throwable, including a failed lookup,
    	// becomes an exception response carrying the request id. Exceptions thrown by the handler
    	// are dropped, and with a null handler the result is discarded.
    	actionThreads.execute(new Runnable()
    	{
    		public void run()
    		{
    			Blob result;
    			try
    			{
    				result = actionInvoke(actionName, action);
    			}
    			catch (Throwable ex)
    			{
    				result = Server.exceptionResponse(ex, action.id);
    			}
    			if (null != handler)
    				try { handler.action(result); }
    				catch (Exception ex) {}
    		}
    	});
    }
    
    /** Find and cache action of specified name */
    private synchronized Action findAction(String actionName) throws Exception
    {
    	// Runs under the container lock, so concurrent first lookups load the class once. Only
    	// non-null actions are cached; a null from getAction is looked up again next time.
    	Action action = actions.get(actionName);
    	if (action == null)
    	{
    		// The name splits at its last '.': "a.b.Owner.play" loads class "a.b.Owner" and asks
    		// for "play". A name without '.' makes substring throw, and that exception reaches the
    		// caller.
    		int pos = actionName.lastIndexOf('.');
    		String className = actionName.substring(0, pos);
    		String shortName = actionName.substring(pos + 1);

    		Class<?> actionClass = clientClassLoader.loadClass(className);
    		// The class must declare a public getAction(String). It is invoked with a null
    		// receiver, so it has to be static.
    		Method m = actionClass.getMethod("getAction", String.class);
    		action = (Action) m.invoke(null, shortName);
    		if (action != null)
    		{
    			actions.put(actionName, action);
    		}
    	}
    	
    	return action;
    }
    
    /** Invoke the specified action */
    private Blob actionInvoke(String actionName, Blob action) throws Exception
    {
    	Action a = findAction(actionName);
    	Blob result = a.action(action);
    	// response ID is the original message ID with response offset added
    	if (null != result)
    		result.id = action.id + Server.ACTION_RESPONSE;
    	// Example: request id 0x12 gives response id 0x10000012. A null result is passed through
    	// without an id.
    	return result;
    }

    /** Register object that will be closed when container is closed */
    public synchronized void atExit(Closeable closable)
    { cleanups.add(closable); }

    /** Run cleanups on cleanups executor in LIFO order */
    private void runCleanups()
    {
    	// The task's notify needs the cleanups monitor, which this thread releases only inside
    	// wait(), so the signal cannot arrive before the wait starts. Cleanups run on a pool
    	// thread so they execute inside the container thread group.
    	synchronized(cleanups)
		{ // run in executor and wait until done
    		actionThreads.execute(new Runnable()
	    	{ // LIFO order close
				public void run()
				{
					// The index runs from the end: with three entries, entries 2, 1 and 0 are
					// closed in that order. An exception from one entry does not stop the rest.
					for (int pos = 0; pos < cleanups.size(); ++pos)
						try { cleanups.get(cleanups.size() - (pos+1)).close(); } catch (Exception e) {}

					// signal all done
					synchronized(cleanups)
					{ cleanups.notify(); }
				}
	    	});
    		// wait for all done
    		try { cleanups.wait(); } catch (InterruptedException e) {}
		}
    }

    /** Terminate container. Once container is terminated, it cannot be used anymore */
    @Override
    public synchronized void close()
    {
    	// Cleanups run first because they execute on the action pool, which is shut down below. A
    	// null list marks them as already run, so repeated close() calls skip this step.
    	if (null != cleanups)
    	{
    		runCleanups();
    		cleanups.clear();
    		cleanups = null;
    	}

    	// The container log is closed only after this block, so a termination error can still be
    	// written.
    	if (null != actionThreads)
    	{
    		// Running actions are interrupted and given up to 2 seconds. The timeout result is not
    		// checked; only an interrupted wait is logged.
    		actionThreads.shutdownNow();
	    	try { actionThreads.awaitTermination(2, TimeUnit.SECONDS); }
	    	catch (InterruptedException e)
	    	{ log.log0(-1, Log.LOG_ERROR, "Container termination timeout: ", e.toString()); }
	    	actionThreads = null;
    	}

    	// close container log
    	log.close();
    }

	/** Temporary dir name */
	private static File tempDir = null;
	/** Generate temp file name counter */
	private static long tempFileCounter = 0;
    
    /** Create temporary dir for storing local files */
    private static File createTempDir()
    {
		try
		{ // create temporary probe file, then turn it into a directory
			// createTempFile reserves a unique name; deleting the file and recreating it as a
			// directory reuses that name. Any IOException yields null.
			File local = File.createTempFile("blueslocal", null);
			local.delete();
			local.mkdirs();
			// Deletion at exit succeeds only on an empty directory. Files from getTempName
			// register later and are therefore deleted first, since exit deletion runs in reverse
			// registration order.
			local.deleteOnExit();
			return local;
		}
		catch (java.io.IOException ex)
		{ return null; }
    }

    /** Init temp dir as static constant */
    private static void initTempDir()
    {
    	// The directory is created on first use and kept for the process. After a failed creation
    	// tempDir stays null and the next call tries again; after cleanupTempDir0 a new directory
    	// is made.
    	if (tempDir == null)
    		tempDir = (File)AccessController.doPrivileged(new PrivilegedAction()
    		{ public Object run() { return createTempDir(); } });

    }

	/** Get temp dir name */
	public static String getTempDir()
	{
		initTempDir();
		// null when no temp directory could be created, as in getTempName
		return tempDir == null ? null : tempDir.getAbsolutePath();
    }

    /** Get temp file name for specified nominal file name. Nominal file
     * name could be normal file name or URL. The method returns instance
     * of file in container local temporary directory with extension matching
     * nominal one, but not yet existing.
     * 
     * @param fileName nominal file name
     * @return instance of File
     */
    public synchronized static File getTempName(String fileName)
	{
		initTempDir();
		// No temp directory could be created.
		if (tempDir == null)
			return null;
		
		// generate nominal name
		String ext = ".tmp";
		
		// The extension is taken from the last '.' when that '.' is not the first character and
		// lies after the last '/' or '\\'. "clip.m2ts" keeps ".m2ts", while "README", ".profile"
		// and "http://disc.local/menu" get ".tmp".
		int extIndex = fileName.lastIndexOf('.');
		if (extIndex > 0 && extIndex > fileName.lastIndexOf('/') && extIndex > fileName.lastIndexOf('\\'))
			ext = fileName.substring(extIndex);
		
		// The counter is shared by all containers and only grows, so names are unique within the
		// process. The hex is zero-padded to 8 digits: counter 26 gives "0000001a". Beyond
		// 0xffffffff, names grow longer.
		final String hexnum = Long.toHexString(tempFileCounter++);
		StringBuilder name = new StringBuilder(8 + hexnum.length() + 4);
		// prepend "0" while hex is lower than 8 characters (32bits)
		if (hexnum.length() < 8)
			for (int i = 0; i < 8 - hexnum.length(); ++i)
				name.append('0');
		
		name.append(hexnum);
		name.append(ext);

		final String nm = name.toString();
		final File fileParent = tempDir;
		
		// Only the path is built; the file is not created. Registering deleteOnExit here puts the
		// file ahead of its directory in the exit deletion order.
		return (File)AccessController.doPrivileged(new PrivilegedAction()
		{ public Object run() {
			File fl = new File(fileParent, nm);
			fl.deleteOnExit();
			return fl; }
		});
	}

	/** cleanup local directory */
	static void cleanupTempDir()
	{
		AccessController.doPrivileged(new PrivilegedAction()
		{ public Object run() { cleanupTempDir0(); return null; } });
	}

	/** Cleanup local temporary directory */
	static void cleanupTempDir0()
	{
		// There is nothing to do if no directory was created or it was already cleaned.
		if (tempDir == null)
			return;

		Log.log(Log.LOG_FILE, new String[] {"Cleaning up local temp dir ", tempDir.getAbsolutePath()});

		// remove all files in dir
		File[] files = tempDir.listFiles();
		// Only direct entries are deleted. A non-empty subdirectory fails to delete and is only
		// logged, and the directory itself then fails the same way.
		if (files != null)
			for (File f : files)
			{
				File absoluteFile = f.getAbsoluteFile();
				
				if (!absoluteFile.delete())
					Log.log(Log.LOG_FILE, new String[] {"Unable to delete local file ", absoluteFile.getAbsolutePath()});
			}

		// remove parent dir
		if (!tempDir.delete())
			Log.log(Log.LOG_FILE, new String[] {"Unable to delete local temp dir ", tempDir.getAbsolutePath()});

		// prevent further parent dir cleanups
		tempDir = null;
	}

	/** Thread group belonging to container */
	static class ContainerThreadGroup
		extends ThreadGroup
		implements ThreadFactory
	{
		/** Container which owns this group */
		Container container;
		
		public ContainerThreadGroup(String name, Container owner)
		{ super(name); container = owner; }
		
		/**
		 * All pool threads share the name "ActionThread-<id>" and are placed in this group.
		 */
		@Override
		public Thread newThread(Runnable r)
		{ return new Thread(this, r, "ActionThread-" + Integer.toString(container.id())); }
	}
}
