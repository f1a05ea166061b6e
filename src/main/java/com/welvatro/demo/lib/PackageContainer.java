/*
 * Keeps one lazily configured container per package name, turns asset names into on-disk paths,
 * and picks the active package from the configured package map. getContainer caches containers in
 * a shared static map, and getActivePackage stores its choice in _currentPackage, which every
 * overload without a package argument then uses. Each instance fills its own state the first time
 * any accessor calls configure(), reading its layout from the package map and its config.json from
 * disk. setFilesDir must run before the first container is built, and performSubstitutions reads
 * the map given to setStackVars. isComplete, catalogExtractedAssetFiles and purgeOrphanedAssets
 * check the manifest against the files on disk and remove extracted files that no archive accounts
 * for.
 */
package com.welvatro.demo.lib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.welvatro.common.lib.eval.Eval;
import com.welvatro.demo.lib.utils.IOUtilsLib;
import com.welvatro.util.Log;
import com.welvatro.util.SystemConfig;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class PackageContainer {
	public static final String LOG_ID = "PackageContainer";
	public static final String DEFAULT_PACKAGE = "DEFAULT";

	/**
	 * Variable map shared with the rest of the app; only its "+lang" value is read here, and a
	 * null map just yields an empty substitution.
	 */
	public static HashMap<String, Object> _stackVars; 

	public static void setStackVars(HashMap<String, Object> assignments)
	{
		_stackVars = assignments;
	}
	
	/**
	 * Cache keyed by package name. A container whose construction throws is not stored, so the
	 * next lookup for that name tries again.
	 */
	public static HashMap<String, PackageContainer> _containers = 
			new HashMap<String, PackageContainer>();
	/**
	 * Set by getActivePackage and read by the overloads that take no package name, such as
	 * getContainer() and resolveAssetPath(String).
	 */
	public static String _currentPackage = DEFAULT_PACKAGE;
	public static long _currentPackageExpiration = -1;

	/**
	 * Synchronized so two threads asking for the same new name get one shared instance rather than
	 * two separately configured ones. Returns null when construction fails, for example when
	 * _filesDir has not been set yet.
	 */
	public static synchronized PackageContainer getContainer(String pkgName)
	{
		if (_containers.containsKey(pkgName)) return _containers.get(pkgName);
		PackageContainer result = null;
		try {
			result = new PackageContainer(pkgName);
			_containers.put(pkgName, result);
		} catch (Exception e) {
			Log.e(LOG_ID, "Caught exception: ", e);
		}
		return result;
	}
	
	/**
	 * Once an entry is removed, the next getContainer builds a fresh instance, which re-reads the
	 * package map and config.json.
	 */
	public static synchronized void flushContainer(String pkgName)
	{
		_containers.remove(pkgName);
	}
	
	public static PackageContainer getContainer()
	{
		return getContainer(_currentPackage);
	}
	
	public static String currentPackageName()
	{
		return _currentPackage;
	}

	public static long currentPackageExpiration() {
		return _currentPackageExpiration;
	}
	
	/**
	 * Base directory for every package. configure() dereferences it, so it must be set before any
	 * container is created; otherwise construction throws and getContainer returns null.
	 */
	public static File _filesDir;
	public static void setFilesDir(File filesDir)
	{
		_filesDir = filesDir;
	}
	
	public static PackageContainer getEffectivePackageContainer(String loadedPkgName,
			String filename)
	{
		PackageContainer pc = PackageContainer.getContainer(loadedPkgName);
		return getEffectivePackageContainer(pc, filename);
	}
	
	/**
	 * A name of the form "pkg#file" selects the container named before the '#'. For example,
	 * "shared#logo.png" gives the "shared" container, and a plain "logo.png" keeps loadedPackage.
	 * Only the first part is used as the package name.
	 */
	public static PackageContainer getEffectivePackageContainer(PackageContainer loadedPackage,
			String filename)
	{
		String[] parts = filename.split("#");
		for (String part : parts){
		}
		PackageContainer effectivePackage = loadedPackage;
		if (parts.length > 1)
		{
			effectivePackage = PackageContainer.getContainer(parts[0]);
			filename = parts[1];
		}
		return effectivePackage;
	}

	/**
	 * Picks one of three layouts. For package "games" and name "config.json", use_dirs gives
	 * "packages/games/config.json" and the flat layout gives "_games__config.json". A null
	 * container, a package named "_", or a package with a "root" override returns "config.json"
	 * unchanged.
	 */
	public static String mungedName(PackageContainer from, String name)
	{
		String pkgName = "_";
		boolean useDirs = false;
		boolean skipInnerDirs = false;
		if (from != null)
		{
			pkgName = from.name();
			useDirs = from.useDirs();
			skipInnerDirs = from.skipInnerDirs();
		}
		
		if (pkgName.equals("_") || skipInnerDirs)
		{
			return name;
		}
		if (useDirs)
		{
			return "packages/" + pkgName + "/" + name;
		}
		
		return "_" + pkgName + "__" + name;
	}

	public static void onPackageUrlChanged(boolean freshDownload)
	{
		// Iterates over a copied array of names, so the removals that the posted flushes later
		// make do not disturb the loop.
		String[] pkgNames = new String[PackageContainer._containers.size()];
		pkgNames = PackageContainer._containers.keySet().toArray(pkgNames);
		for (String pkgName : pkgNames)
		{
			PackageContainer.wipePackage(pkgName, freshDownload);
		}
	}

	/**
	 * When freshDownload is set, the package's files are deleted asynchronously. In either case,
	 * removing the cached container is posted to the front of the main-thread queue, so it runs
	 * before other pending main-thread work and the next lookup rebuilds the container.
	 */
	private static void wipePackage(final String packageName, boolean freshDownload)
	{
		Log.w(LOG_ID, "!!! Package URL changed, clearing " + packageName + " !!!");
		if (freshDownload)
		{
			PackageContainer pc = PackageContainer.getContainer(packageName);
			// Resolves a dummy name only to learn where this package's own files sit on disk (its
			// assets path, never an inherited package's). The result includes any asset_prefix, so
			// the flat-layout prefix becomes "_pkg__" plus that prefix.
			String fakeName = "fake.jpg";
			File nearBase = new File(PackageContainer.resolveAssetPath(packageName, fakeName, false));
			if (Config.isDebugMode())
			{
				Log.d(LOG_ID, "Package near-base = " + nearBase);
			}
			// In the dirs layout, the whole parent directory of the dummy file is deleted
			// recursively. With no asset_prefix, that directory is packages/<name>.
			if (pc.useDirs())
			{
				nearBase = nearBase.getParentFile();
				IOUtilsLib.deleteRecursiveAsync(nearBase);
			} else {
				// In the flat layout, every file in the parent directory whose name starts with
				// the prefix is deleted. For example, the prefix "_games__" matches
				// "_games__config.json". Pattern.quote makes the prefix match literally.
				String prefix = nearBase.getName().replace(fakeName, "");
				nearBase = nearBase.getParentFile();
				IOUtilsLib.deletePrefixAsync(
						nearBase, Pattern.compile(
								Pattern.quote(prefix) + ".*"
								)
						);
			}
		}
		Handler mainThread = new Handler(Looper.getMainLooper());
		mainThread.postAtFrontOfQueue(new Runnable() {
			
			@Override
			public void run() {
				Log.w(LOG_ID, "!!! Removing " + packageName + " from prepared packages !!!");
				PackageContainer.flushContainer(packageName);
			}
		});
	}

	/**
	 * Replaces every "<lang>" with the "+lang" variable. For example, "intro_<lang>.mp4" with
	 * "+lang" = "fr" becomes "intro_fr.mp4". A missing map or value replaces the tag with an empty
	 * string.
	 */
	public static String performSubstitutions(String input)
	{
		String langStr = "";
		try {
			langStr = (String)_stackVars.get("+lang");
		} catch(Exception e) {
		}
		if (langStr == null) langStr = "";
		return input.replaceAll(
				"<lang>",
				langStr
		);
	}

	/**
	 * Steps run in this order: substitution, the '#' package switch, a leading '-' on the file
	 * part that forces noPrefix, the optional asset_prefix, then mungedName. For example, flat
	 * package "games" with asset_prefix "hd/" maps "logo.png" to "_games__hd/logo.png", while
	 * "games#-logo.png" gives "_games__logo.png". A null container yields ".illegal".
	 */
	public static String resolveAssetFilename(PackageContainer pc, String filename, boolean noPrefix)
	{
		filename = PackageContainer.performSubstitutions(filename);
		String pkgName;
		if (pc == null) {
			Log.w(LOG_ID, "resolveAssetFilename(): " + filename 
					+ ", pc = " + pc);
			pkgName = "illegal";
			return "." + pkgName;
		}
		String[] parts = filename.split("#");
		PackageContainer effectivePackage = pc;
		if (parts.length > 1)
		{
			effectivePackage = PackageContainer.getContainer(parts[0]);
			filename = parts[1];
		}
		if (filename.startsWith("-"))
		{
			filename = filename.substring(1);
			noPrefix = true;
		}
		if (!noPrefix)
		{
			// A missing asset_prefix key or a null config throws here, and the name is used
			// without a prefix.
			try {
				String prefix = effectivePackage.getConfig().getString("asset_prefix");
				filename = prefix + filename;
			} catch (Exception e) {
				
			}
		}
		String result = mungedName(effectivePackage, filename);
		Log.i(LOG_ID, "resolveAssetFilename(" + effectivePackage + ", " + filename
				+ ") = " + result);
		return result;
	}
	
	static public String resolveAssetFilename(PackageContainer pc, String filename)
	{
		return resolveAssetFilename(pc, filename, false);
	}
	
	public static String resolveAssetFilename(String loadedPackage, String fileName)
	{
		PackageContainer pc = PackageContainer.getEffectivePackageContainer(loadedPackage, fileName);
		return PackageContainer.resolveAssetFilename(pc, fileName);
	}

	public static String resolveAssetFilename(String loadedPackage, String fileName, boolean noPrefix)
	{
		PackageContainer pc = PackageContainer.getEffectivePackageContainer(loadedPackage, fileName);
		return PackageContainer.resolveAssetFilename(pc, fileName, noPrefix);
	}

	/**
	 * Resolves against _currentPackage, so getActivePackage should have run first.
	 */
	public static String resolveAssetFilename(String fileName)
	{
		PackageContainer pc = PackageContainer.getEffectivePackageContainer(_currentPackage, fileName);
		return PackageContainer.resolveAssetFilename(pc, fileName);
	}

    public static String resolveAssetPath(String loadedPackage, String fileName){
        // Each top-level lookup starts with an empty set of visited packages.
        return resolveAssetPath(loadedPackage, fileName, new HashSet<String>());
    }

	/**
	 * pkgsSeen stops cycles in inherit_packages. Inherited packages are searched in order, and the
	 * first one holding the file wins. If none has it, this package's own path is returned even
	 * when the file does not exist.
	 */
	public static String resolveAssetPath(String loadedPackage, String fileName, Set<String> pkgsSeen)
	{
        pkgsSeen.add(loadedPackage);
        // The path is built under _filesDir with the default asset_prefix.
        String result = _filesDir.getAbsolutePath() + File.separator + PackageContainer.resolveAssetFilename(loadedPackage, fileName);
        
		File resultFile = new File (result);
		
		//If there is no file at this location, see if an inherited package has it
		if(!resultFile.exists()){
			try {
				PackageContainer container = getContainer(loadedPackage);
				JSONArray pkgsToInherit = container.getConfig().optJSONArray("inherit_packages");
				if(pkgsToInherit != null){
					for(int i=0; i<pkgsToInherit.length(); i++){
						String pkg = pkgsToInherit.getString(i);
                        // pkgsSeen is shared by the whole recursion. If A inherits [B, C] and B
                        // inherits [C], C is searched through B and then skipped when A reaches
                        // it.
                        if(!pkgsSeen.contains(pkg)) {
							String inherited = PackageContainer.resolveAssetPath(pkg, fileName, pkgsSeen);
							// A recursive call returns its own path even when no file exists
							// there, so existence has to be checked again before accepting the
							// result.
							if(new File(inherited).exists()) return inherited;
						}
					}
				}
				
			} catch (Exception e) {
				Log.e(LOG_ID, "Caught exception: ", e);
			}
		}
		
		return result;
	}
	
	/**
	 * Unlike the two-argument overload, the base is the container's assets path, so a "root"
	 * override applies, and inherited packages are never searched.
	 */
	public static String resolveAssetPath(String loadedPackage, String fileName, boolean noPrefix)
	{
		PackageContainer pc = PackageContainer.getEffectivePackageContainer(loadedPackage, fileName);
		String result =
				pc.getAssetsPath()
				+ File.separator
				+ PackageContainer.resolveAssetFilename(loadedPackage, fileName, noPrefix);
		Log.i(LOG_ID, "resolveAssetPath: " + result);
		return result;
	}
	
	public static String resolveAssetPath(String fileName)
	{
		return resolveAssetPath(_currentPackage, fileName);
	}
    // Finds the first matching scene in this package or, failing that, in its inherited packages.
	public JSONObject getSceneDefinition(List<String> sceneNames){
	    return getSceneDefinition(sceneNames, _packageName, new HashSet<String>());
    }

    /**
     * Matching follows the order of sceneNames, not the order in "screens", so the first listed
     * name found wins. Inherited packages are searched depth-first only after this package has no
     * match. A missing "screens" object is logged and the inherited packages are still tried. A
     * null config ends the search with null.
     */
    public static JSONObject getSceneDefinition(List<String> sceneNames, String currentPkg, Set<String> pkgsSeen){

        pkgsSeen.add(currentPkg);
        PackageContainer container = PackageContainer.getContainer(currentPkg);

        try {
            JSONObject pkgConfig = container.getConfig();
            try {
                JSONObject screens = pkgConfig.getJSONObject("screens");
                for (String sceneName : sceneNames) {
                    if (screens.has(sceneName)) {
                        Log.i(LOG_ID, "getSceneDefinition(): matched name: " + sceneName + " in package: " + currentPkg);
                        return screens.getJSONObject(sceneName);
                    }
                }
            } catch(Exception e) {
                Log.e(LOG_ID, e.toString());
                Log.e(LOG_ID, "Caught exception: ", e);
            }
            JSONArray pkgsToInherit = pkgConfig.optJSONArray("inherit_packages");
            if(pkgsToInherit != null) {
                for (int i=0; i<pkgsToInherit.length(); i++) {
                    String pkgName = pkgsToInherit.getString(i);
                    if(!pkgsSeen.contains(pkgName)) {
                        JSONObject scene = getSceneDefinition(sceneNames, pkgName, pkgsSeen);
                        if(scene != null) return scene;
                    }
                }
            }
        } catch(Exception e) {
            Log.e(LOG_ID, e.toString());
            Log.e(LOG_ID, "Caught exception: ", e);
        }
        Log.i(LOG_ID, "getSceneDefinition(): package " + currentPkg + ", no match for " + sceneNames.toString());
        return null;
    }

	public static String getActivePackage(Context context)
	{
		return getActivePackage(context, null);
	}

	/**
	 * Starts from defaultPackageName. If that is null, it uses a stored override that is still in
	 * the package map, then the last active package, then DEFAULT_PACKAGE. The package-map scan
	 * below can replace that preferred name. The result is stored in _currentPackage, and when it
	 * changed it is persisted and broadcast.
	 */
	public static String getActivePackage(Context context, String defaultPackageName)
	{
		String activePackageName = defaultPackageName;
		JSONObject packageMap = Config.getPackageMap();
		//priority - we want the highest priority match
		String bestPackageName = null;
		int activePackagePriority = -1;
		String lastActivePackage = null;

		SharedPreferences prefs = null;
		if(activePackageName == null) {

            //Grabbing the preferences from the Activity, let's try to sidestep the SystemConfig issues
			try {
				// The preferences file is named after the latest activity's local class name. If
				// that lookup throws, the exception is swallowed and prefs stays null.
				prefs = context.getSharedPreferences(DemoActivity._latestActivity.getLocalClassName(), Context.MODE_PRIVATE);
				lastActivePackage = prefs.getString("_last_active_package", null);
				//Only fall back to the last active package if it is still in the package map
				if(!packageMap.has(lastActivePackage)) {
					lastActivePackage = null;
				}
				// The last active package serves as the default, so when no override is stored the
				// last active package is tried.
				String packageNameOverride = prefs.getString("_package_override", lastActivePackage);
				if(packageMap.has(packageNameOverride)) {
					activePackageName = packageNameOverride;
				} else {
					//Drop an override that no longer matches any package
					try {
						// An override missing from the package map is removed so it is not tried
						// again.
						prefs.edit().remove("_package_override").apply();
					} catch(Exception e) {}
				}
			}
			catch(Exception e){}

			if (activePackageName == null) activePackageName = DEFAULT_PACKAGE;
		} else activePackageName = defaultPackageName;

		if (packageMap != null)
		{
			//try to find an active package in the package map
			Iterator<?> keys = packageMap.keys();

			while( keys.hasNext() ) {

				String packageName;
				try {
					packageName = (String) keys.next();

                    JSONObject packageProps = packageMap.getJSONObject(packageName);

					//determine whether or not active and check priority, choose highest priority active package
					Eval eval = new Eval(new MiscHelper(context), context);

					Object testActive = packageProps.opt("active");
					boolean preferred = packageName.equals(activePackageName);
					// Entries without an "active" expression are ignored unless they are the
					// preferred package.
					if(testActive == null && !preferred) continue;
					if(!eval.boolValue(eval.eval(testActive))) {
						//An inactive preferred package still counts, with a fixed priority
						if(preferred && (bestPackageName == null || 100 > activePackagePriority)) {
							bestPackageName = packageName;
							activePackagePriority = 100;
						}
						continue;
					}
					// An active package's "priority" defaults to 0 and must be strictly greater
					// than the best so far to take over.
					int priority = packageProps.optInt("priority", 0);
					if (bestPackageName == null || priority > activePackagePriority) {
						bestPackageName = packageName;
						activePackagePriority = priority;
					}
				} catch (Exception e) {
                    Log.e(LOG_ID, "Caught exception: ", e);
				}
			}
		}
		if (bestPackageName != null) {
			activePackageName = bestPackageName;
		}
		_currentPackage = activePackageName;
		try {
			// Persists and broadcasts only when the name differs from the stored last active
			// package. When a default name was passed in, prefs is still null, so this block
			// throws and is skipped.
			if(!TextUtils.equals(activePackageName, lastActivePackage)){
				//Update the shared prefs after the package is set
				SharedPreferences.Editor prefEditor = prefs.edit();
				prefEditor.putString("_last_active_package", activePackageName);
				prefEditor.apply();

				//Send package over to Crashlytics
				Intent crashlytics = new Intent();
				crashlytics.setAction(Config.SEND_CRASHLYTICS_VALUE);
				crashlytics.setComponent(new ComponentName(context.getPackageName(),
                        "com.welvatro.demo.CrashlyticsReceiver"));
				crashlytics.putExtra("key", "cpkg");
				crashlytics.putExtra("value", activePackageName);
				context.sendBroadcast(crashlytics);
			}
		}catch(Exception e){}
		
		return activePackageName;
	}

	/**
	 * Collects packages whose "active" expression is true, or else whose "required" expression is
	 * true. Missing keys count as false, and an entry that throws is logged and left out.
	 */
	public static Set<String> getRequiredPackages(Context context)
	{

		Set<String> required = new HashSet<>();

		JSONObject packageMap = Config.getPackageMap();
		if (packageMap != null)
		{
			//collect the active or required packages in the package map
			Iterator<?> keys = packageMap.keys();
			while( keys.hasNext() ) {
				String packageName;
				try {
					packageName = (String)keys.next();
					JSONObject packageProps = packageMap.getJSONObject(packageName);
					//determine whether or not active or required
					Eval eval = new Eval(new MiscHelper(context));
					boolean active = false;
					boolean required_change = false;
					Object testActive = packageProps.opt("active");
					if(testActive != null) {
						active = eval.boolValue(eval.eval(testActive));
					}
					if(!active) {
						Object testRequired=packageProps.opt("required");
						if(testRequired != null) {
							required_change = eval.boolValue(eval.eval(testRequired));
						}
					}
					if(active || required_change) {
						required.add(packageName);
					}

				} catch (Exception e) {
					Log.e(LOG_ID, "Caught exception: ", e);
				}
			}
		}
		Log.i(LOG_ID, "getRequiredPackages(): " + required.toString());
		return required;
	}

	/**
	 * Same as getRequiredPackages, with "loaded" as a third test. Each expression is evaluated
	 * only when the earlier ones were false, so packages already included never run their later
	 * expressions.
	 */
	public static Set<String> getLoadedPackages(Context context)
	{
		Set<String> loaded = new HashSet<>();

		JSONObject packageMap = Config.getPackageMap();
		if (packageMap != null)
		{
			//collect the active, required or loaded packages in the package map
			Iterator<?> keys = packageMap.keys();
			while( keys.hasNext() ) {
				String packageName;
				try {
					packageName = (String)keys.next();
					JSONObject packageProps = packageMap.getJSONObject(packageName);
					//determine whether or not active, required or loaded
					Eval eval = new Eval(new MiscHelper(context));
					boolean active = false;
					boolean required_change = false;
					boolean loaded_change = false;
					Object testActive = packageProps.opt("active");
					if(testActive != null) {
						active = eval.boolValue(eval.eval(testActive));
					}
					if(!active) {
						Object testRequired = packageProps.opt("required");
						if (testRequired != null) {
							required_change = eval.boolValue(eval.eval(testRequired));
						}
					}
					if(!(active || required_change)){
						Object testLoaded = packageProps.opt("loaded");
						if(testLoaded != null){
							loaded_change = eval.boolValue(eval.eval(testLoaded));
						}
					}
					if(active || required_change || loaded_change) {
						loaded.add(packageName);
					}

				} catch (Exception e) {
					Log.e(LOG_ID, "Caught exception: ", e);
				}
			}
		}
		Log.i(LOG_ID, "getLoadedPackages(): " + loaded.toString());
		return loaded;
	}

	private String _packageName = null;
	private String _assetsPath = null;
	private boolean _useDirs = false;
	private boolean _skipInnerDirs = false;
	private JSONObject _pkgConfig = null;
	/**
	 * _configuring is set while configure() runs so that re-entrant calls return at once.
	 * _configured stays false until the package map was readable.
	 */
	private boolean _configured = false;
	private boolean _configuring = false;
	/**
	 * Set when config.json loads or by markReady/ready(). isComplete returns it when there is no
	 * manifest.
	 */
	private boolean _ready = false;
	/**
	 * Created by configure() and appended to by catalogExtractedAssetFiles; purgeOrphanedAssets
	 * treats its entries as files to keep.
	 */
	private List<String> _extractedAssetFiles;

	
	public PackageContainer(String packageName) throws Exception
	{
		_packageName = packageName;	
		Log.i(LOG_ID, "new PackageContainer: " 
				+ packageName
				+ ", assetsPath = " + _assetsPath);
		configure();
	}
	
	/**
	 * If Config is not ready, it returns before marking the instance configured, so every later
	 * accessor tries again; _assetsPath already falls back to _filesDir. Package info comes from
	 * the package map, then from Config's "packages" object. A "root" entry replaces the base path
	 * and sets both layout flags, so names are used bare under that root. Otherwise "use_dirs"
	 * decides, defaulting to false.
	 */
	private void configure()
	{
		if(_configured || _configuring) return;
		_assetsPath = _filesDir.getAbsolutePath();
		if (!Config.isReady())
		{
			Log.i(LOG_ID, "new PackageContainer: " 
					+ _packageName
					+ ", config !ready");
			return; 
		}
		// Set before mungedName(this, ...) runs, because that calls name(), useDirs() and
		// skipInnerDirs(), which call configure() again. Without this guard the calls would
		// recurse without end; the fields they read are already set at this point.
		_configuring = true;
		
		JSONObject pkgInfo = null;
		
		try {
			JSONObject packageMap = Config.getPackageMap();
			if (packageMap != null)
			{
				pkgInfo = packageMap.getJSONObject(_packageName);
			}
		} catch(Exception e) {
		}
		if (pkgInfo == null)
		{
			try {
				pkgInfo = Config.getObject("packages").getJSONObject(_packageName);
			} catch (Exception e) {
			}
		}
		if (pkgInfo != null)
		{
			if (pkgInfo.has("root"))
			{
				_assetsPath = pkgInfo.optString("root", _assetsPath);
				_skipInnerDirs = true;
				_useDirs = true;
			} else {
				_useDirs = pkgInfo.optBoolean("use_dirs", false);
			}
		}
		try {
			// If config.json is missing or unreadable, _pkgConfig stays null and _ready stays
			// false. The instance is still marked configured, so loading is not retried until the
			// container is flushed.
			_pkgConfig = JSONLoader.loadFromFile(new File(
					_assetsPath + File.separator + mungedName(this, "config.json")
					));
			if (_pkgConfig != null)
			{
				_ready = true;
			}
		} catch (Exception e) {
		}

		_extractedAssetFiles = new ArrayList<String>();

		Log.i(LOG_ID, "configure(): " 
				+ _packageName
				+ " ready");
		_configuring = false;
		_configured = true;
	}
	
	public String name()
	{
		this.configure();
		return _packageName;
	}
	
	public String version(){
		this.configure();
		if (_pkgConfig != null) return _pkgConfig.optString("version", null);
		return null;
	}

	public JSONObject getConfig()
	{
		this.configure();
		if (_pkgConfig == null) Log.w(LOG_ID, this + ": getConfig(), pkgConfig = null");
		return _pkgConfig;
	}

	/**
	 * Returns false while configure() has not completed. Otherwise it defers to isComplete and
	 * records a positive answer in _ready.
	 */
	public boolean ready()
	{
		this.configure();
		if (!_configured)
		{
			Log.i(LOG_ID, "ready(): " + this.name() + " !configured");
			return false;
		}
		
		if (isComplete()) { 
			_ready = true;
			return true;
		}
		return false;
	}

	/**
	 * Without a manifest, the result is _ready. With one, each "files" entry is resolved without
	 * asset_prefix under the assets path, and any missing file makes the package incomplete. A
	 * malformed manifest also gives false.
	 */
	public boolean isComplete()
	{
		JSONObject manifest = null;
		try {
			manifest = JSONLoader.loadFromFile(new File(
					_assetsPath + File.separator + mungedName(this, "manifest.json")
					));
		} catch (Exception e) {
		}
		Log.i(LOG_ID, "isComplete(): " + this.name()
				+ " manifest = " + manifest + ", ready = " + _ready);
		
		if (manifest == null){
			Log.i(LOG_ID, this.name() + ": no manifest, considering package complete if ready");
			return _ready;
		}

		try {
			JSONArray srcFiles = manifest.getJSONArray("files");
			for (int i = 0; i < srcFiles.length(); i++)
			{
				JSONObject srcFile = srcFiles.getJSONObject(i);
				File localFile = new File(
						this.getAssetsPath() + File.separator
						+ resolveAssetFilename(this, srcFile.getString("name"), true)
						);
				if (!localFile.exists())
				{
					String srcFileName = srcFile.getString("name");

					// A "lib_vc" file is skipped when the number after "lib_vc" is not the installed version code.
					if(srcFileName.contains("lib_vc") && !srcFileName.matches("(?s).*lib_vc" + SystemConfig.packageVersionCode + "(\\D.*)?")) {
						// File is for a different version of the app than the currently installed one
						Log.i(LOG_ID, "isComplete() Skipping file: " + srcFileName);
					}else {
						Log.i(LOG_ID, "missing file: " + localFile.toString());
						return false;
					}
				}
			}
			Log.i(LOG_ID, this.name() + ": file check complete, considering package complete");
			return true;
		} catch (Exception e) {
			Log.e(LOG_ID, "Exception checking completeness", e);
		}
		return false;
	}


	/**
	 * Generate a collection of absolute paths for all files within all zips in a given {@link PackageContainer}
	 */
	public void catalogExtractedAssetFiles() throws Exception {
		Log.i(LOG_ID, "ADA-632: Cataloging extracted assets for package: " + this.name());

		try {
			JSONObject manifest = JSONLoader.loadFromFile(new File(
					_assetsPath + File.separator + mungedName(this, "manifest.json")
			));
			// A package without a manifest leaves the catalog empty, which makes
			// purgeOrphanedAssets delete nothing.
			if (manifest == null) {
				return;
			}

			JSONArray manifest_files = manifest.getJSONArray("files");
			if (manifest_files == null) {
				return;
			}

			for (int i = 0; i < manifest_files.length(); i++)
			{
				JSONObject cur_file = manifest_files.getJSONObject(i);
				File file_archive = new File(
						this.getAssetsPath() + File.separator
								+ resolveAssetFilename(this, cur_file.getString("name"), true)
				);
				if(!file_archive.exists()) {
					continue;
				}

				// Check to see if this file should be unarchived
				if(cur_file.has("unzip")) {
					JSONObject unzip_info = cur_file.getJSONObject("unzip");
					// The destination is resolved without asset_prefix under the assets path, and
					// a trailing slash is added so entry names join cleanly.
					String dest = resolveAssetPath(this.name(), unzip_info.getString("dest"), true);
					if(!dest.endsWith("/")) dest += "/";
					File destFile = new File(dest);

					// Catalog the files extracted from this archive
					ZipInputStream zis = new ZipInputStream(
							new BufferedInputStream(
									new BufferedInputStream(new FileInputStream(file_archive))));
					try {
						ZipEntry zipEntry;
						while ((zipEntry = zis.getNextEntry()) != null) {
							String filename = zipEntry.getName();
							// Each entry's name, directory entries included, is joined to the
							// destination and stored as an absolute path. Those exact strings are
							// what purgeOrphanedAssets compares against.
							File unzippedFile = new File(destFile.getAbsolutePath()+"/"+ filename);
							_extractedAssetFiles.add(unzippedFile.getAbsolutePath());
						}
					}
					finally {
						zis.close();
					}
				}
			}
		}
		catch(Exception e) {
			Log.i(LOG_ID, "ADA-632: Exception caught while cataloging extracted assets for package: " + this.name());
			// A partial catalog would purge valid assets; the purge stops and stays pending.
			throw e;
		}


		Log.i(LOG_ID, "ADA-632: Finished cataloging extracted assets for package: " + this.name());
	}


	/**
	 * Remove any orphaned assets left behind by packages.
	 * Remaining files in the asset directory should be orphans as they do not match any of the collected cataloged assets
	 */
	public void purgeOrphanedAssets(Context context) {
		Log.i(LOG_ID, "ADA-632: Purging orphaned assets for package: " + this.name());
		try {
			SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("vars", Context.MODE_PRIVATE);
			if(sharedPreferences != null) {
				if(!sharedPreferences.contains("pending_package_purge_" + this.name())) {
					Log.i(LOG_ID, "ADA-632: Purge already completed for package: " + this.name());
					return;
				}
			}

			catalogExtractedAssetFiles();

			// An empty catalog skips deletion but still clears the flag.
			if(!_extractedAssetFiles.isEmpty()) {
				List<String> assets_list = new ArrayList<>();
				MiscHelper.listFilePathsInDir(new File(_filesDir, "packages/" + this.name() + "/assets/"), true, assets_list);

				// An orphan is a file that exists on disk but does not appear in the list of extracted assets
				for(String asset_path : assets_list) {
					if(!_extractedAssetFiles.contains(asset_path)) {
						File file = new File(asset_path);
						if(file.isFile()) {
							Log.i(LOG_ID, "ADA-632: Removing orphaned asset file: " + file.getName());
							file.delete();
						}
					}
				}
			}

			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.remove("pending_package_purge_" + this.name());
			// commit() writes the removal synchronously before the method returns.
			editor.commit();
		}
		catch(Exception e) {
			Log.i(LOG_ID, "ADA-632: Exception caught while purging assets for package " + this.name());
		}

		Log.i(LOG_ID, "ADA-632: Finished purging orphaned assets for package: " + this.name());
	}
	
	/**
	 * When a manifest exists, ready() ignores this flag and checks the files instead. Without one,
	 * ready() reports whatever markBusy or markReady last set.
	 */
	public void markBusy(){
		this.configure();
		Log.i(LOG_ID, this.name() + ": markBusy() -> _ready = false");
		_ready = false;
	}
	
	public void markReady(){
		this.configure();
		Log.i(LOG_ID, this.name() + ": markReady() -> _ready = true");
		_ready = true;
	}
	
	public String toString()
	{
		// Combines the default identity string with the package name, so log lines can tell two
		// instances of one package apart.
		return super.toString() + ":" + _packageName;
	}
	
	/**
	 * Returns the "root" path when one is configured, otherwise _filesDir's absolute path.
	 */
	public String getAssetsPath()
	{
		this.configure();
		Log.i(LOG_ID, this.toString() + ": getAssetsPath(): " + _assetsPath);
		return _assetsPath;
	}
	
	public boolean useDirs()
	{
		this.configure();
		return _useDirs;
	}
	
	public boolean skipInnerDirs()
	{
		this.configure();
		return _skipInnerDirs;
	}

	/**
	 * The path is resolved through the static resolveAssetPath(String), so it uses _currentPackage
	 * rather than this instance; a "pkg#" prefix and inherited packages still apply. The file is
	 * read in 8192-character chunks until read returns -1. Any failure is logged and null is
	 * returned.
	 */
	public String loadFileAsString(String filename) {
		try {
			StringBuilder builder = new StringBuilder();

			BufferedReader reader = new BufferedReader(
					new FileReader(
							PackageContainer.resolveAssetPath(filename)
					)
			);

			char[] buf = new char[8192];
			int bytesRead;
			while( (bytesRead = reader.read(buf)) > 0) {
				builder.append(buf, 0, bytesRead);
			}

			reader.close();
			return builder.toString();
		} catch(Exception e) {
			Log.e(LOG_ID, "Caught exception: ", e);
			return null;
		}
	}
}
