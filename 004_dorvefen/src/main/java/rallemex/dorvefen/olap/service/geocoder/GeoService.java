/*
 * Resolves place names to coordinates, working through three tiers: an in-memory map per language,
 * a tab-separated cache file per language in the configured directory, and then the configured
 * GeoProvider for whatever is still missing. configure must run first, because it sets the cache
 * directory and the provider that every lookup depends on. service checks each name against memory
 * and then the file, sends all misses to the provider in one request, and writes each new result
 * back to both caches. File access and the writer map share one static LOCK, and writers stay open
 * until shutdownNow or deleteCacheFiles closes them.
 */
package rallemex.dorvefen.olap.service.geocoder;

import rallemex.common.collection.CdArrayList;
import rallemex.common.configuration.CdConfigurationUtils;
import rallemex.common.exception.CdRuntimeException;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.configuration.OlapConfigurationErrorCode;
import rallemex.dorvefen.configuration.OlapConfigurationException;
import rallemex.dorvefen.olap.service.GviService;
import rallemex.dorvefen.olap.service.GviServiceAction;
import rallemex.dorvefen.pub.common.IOlapServiceConfiguration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.mutable.MutableObject;
import org.jetbrains.annotations.Nullable;

public class GeoService implements GviService<List<GeoLocation>, GeoCoderParameters>
{
   public static final String NAME = "Geocoding";
   private static final String PROP_CACHE_DIRECTORY = "CACHE_DIRECTORY";
   private static final String PROP_PRELOAD_CACHE_FILE = "PRELOAD_CACHE_FILE";

   /**
    * Static, so every GeoService instance in the JVM serialises its file reads, its writes and its
    * use of cacheFiles and fileWriters on this one monitor.
    */
   private static final Object LOCK = new Object();
   private static final String SEPARATOR = "\t";

   @Nullable
   private String cacheDirectoryName;
   private boolean loadFullFile;

   /**
    * Maps language to location name to result, and getFromMemCache creates each inner map on first
    * access.
    */
   private Map<String, Map<String, GeoLocation>> localCache = new ConcurrentHashMap<>();
   /**
    * Only the key matters: it records that a language's file has been preloaded, so
    * preloadFileCache reads each file once.
    */
   private Map<String, Object> loadedFiles = new ConcurrentHashMap<>();
   /**
    * Plain HashMaps, so this one and fileWriters must only be touched while holding LOCK.
    */
   private Map<String, Path> cacheFiles = new HashMap<>();
   private Map<Path, Writer> fileWriters = new HashMap<>();
   private GeoProvider geoProvider;

   @Override
   public void configure(final IOlapServiceConfiguration configuration) throws OlapConfigurationException
   {
      String serviceProvider = configuration.getConfigurationStringProperty("PROVIDER");
      loadFullFile = configuration.getConfigurationBooleanProperty(PROP_PRELOAD_CACHE_FILE, false);
      cacheDirectoryName = configuration.getConfigurationStringProperty(PROP_CACHE_DIRECTORY);

      if(CdStringUtils.isEmpty(cacheDirectoryName))
      {
         throw new OlapConfigurationException(OlapConfigurationErrorCode.PROPERTY_IS_MISSING, PROP_CACHE_DIRECTORY);
      }

      // Variables are substituted before mkdirs, so the directory that gets created is the
      // resolved path.
      cacheDirectoryName = CdConfigurationUtils.substVars(cacheDirectoryName);
      File cacheDirectory = new File(cacheDirectoryName);
      cacheDirectory.mkdirs();
      geoProvider = this.toProvider(serviceProvider);
      geoProvider.init(configuration);

      LOGGER.info("GeoService Initialized - cache directory : " + cacheDirectoryName);
   }

   private GeoProvider toProvider(String provider) throws OlapConfigurationException
   {
      // An empty value falls back to Nominatim, and names other than the three built-ins are
      // treated as a class name to load, which needs a public no-argument constructor.
      if(CdStringUtils.isEmpty(provider) || "Nominatim".equalsIgnoreCase(provider))
      {
         return new GeoNominatimProvider();
      }
      else if("Google".equalsIgnoreCase(provider))
      {
         return new GeoGoogleProvider();
      }
      else if("Photon".equalsIgnoreCase(provider))
      {
         return new GeoPhotonProvider();
      }

      try
      {
         return (GeoProvider) Class.forName(provider).newInstance();
      }
      catch(InstantiationException | IllegalAccessException | ClassNotFoundException ex)
      {
         throw new OlapConfigurationException(OlapConfigurationErrorCode.PROPERTY_ON_ERROR, "PROVIDER", provider, ex.getLocalizedMessage());
      }
   }

   @Override
   public void shutdownNow()
   {
      fileWriters.values().forEach(IOUtils::closeQuietly);
   }

   @Override
   public List<GviServiceAction> getActions()
   {
      return Arrays.asList(new GeoServiceClearMemoryCacheAction(), new GeoServiceDeleteCacheFilesAction());
   }

   @Override
   @Nullable
   public GviServiceAction lookupAction(String actionName)
   {
      // Builds a fresh action list on each call and matches the name exactly, so an unknown name
      // gives null.
      for(GviServiceAction action : getActions())
      {
         if(action.getName().equals(actionName))
         {
            return action;
         }
      }

      return null;
   }

   public void flushAll()
   {
      synchronized(LOCK)
      {
         // Flushes after each provider batch so that line-scanning readers in getFromFileCache see
         // the new entries, and wraps IOException because forEach cannot throw checked exceptions.
         fileWriters.values().forEach(writer -> {
            try
            {
               writer.flush();
            }
            catch(IOException e)
            {
               throw new RuntimeException(e);
            }
         });
      }
   }

   @Override
   public String getName()
   {
      return NAME;
   }

   @Override
   public Class<GeoCoderParameters> getParameterClass()
   {
      return GeoCoderParameters.class;
   }

   @Override
   public Map<String, String> getMonitoringProperties()
   {
      Map<String, String> properties = new LinkedHashMap<>();

      if(cacheDirectoryName != null)
      {
         properties.put("Cache Directory", cacheDirectoryName);
      }

      int cacheLocationCount = 0;

      // Sums the entries across all languages, so for example 3 in English plus 2 in French is
      // reported as 5.
      for(Map<String, GeoLocation> cache : localCache.values())
      {
         cacheLocationCount += cache.size();
      }

      properties.put("Memory Cached Location Count", CdStringUtils.formatNice(cacheLocationCount));

      return properties;
   }

   @Override
   @Nullable
   public List<GeoLocation> service(final GeoCoderParameters parameters) throws Exception
   {
      // Returns null, not an empty list, when no names are given.
      if(parameters.locations == null || parameters.locations.length == 0)
      {
         return null;
      }

      String language = CdStringUtils.isEmpty(parameters.language) ? "en" : parameters.language;
      CdArrayList<GeoLocation> locations = new CdArrayList<>();
      List<Integer> locationsToSolve = new ArrayList<>();

      for(int i = 0; i < parameters.locations.length; i++)
      {
         String location = parameters.locations[i];
         GeoLocation geoLocation = getLocationFromCache(language, location);

         if(geoLocation == null)
         {
            locationsToSolve.add(i);
         }

         // Adds null placeholders for misses so every result keeps its input index, for example
         // inputs [A, B, C] with only B cached give locationsToSolve [0, 2].
         locations.add(geoLocation);
      }

      if(!locationsToSolve.isEmpty())
      {
         List<String> locNames = locationsToSolve
             .stream()
             .map(index -> parameters.locations[index])
             .collect(Collectors.toList());

         // Results are paired with locNames by position, so the provider must return them in the
         // order they were requested.
         List<GeoLocation> geoLocations = geoProvider.request(language, locNames);

         for(int i = 0; i < geoLocations.size(); i++)
         {
            GeoLocation geoLocation = geoLocations.get(i);
            locations.set(locationsToSolve.get(i), geoLocation);
            addToCache(language, locNames.get(i), geoLocation);
         }

         flushAll();
      }

      return locations;
   }

   @Nullable
   private GeoLocation getLocationFromCache(String language, String location)
   {
      GeoLocation geoLoc = getFromMemCache(language, location);

      if(geoLoc == null)
      {
         geoLoc = getFromFileCache(language, location);
      }

      return geoLoc;
   }

   @Nullable
   public GeoLocation getFromMemCache(String language, String location)
   {
      // Creating the language map here has a side effect: addToCache and preloadFileCache call
      // localCache.get(language) and expect this map to exist.
      Map<String, GeoLocation> locationMap = localCache.computeIfAbsent(language, key -> new ConcurrentHashMap<>());
      return locationMap.get(location);
   }

   @Nullable
   public GeoLocation getFromFileCache(String language, String location)
   {
      Path file = getFile(language);

      synchronized(LOCK)
      {
         // In preload mode the whole file is loaded into memory instead of being scanned for a
         // single line.
         if(loadFullFile)
         {
            return preloadFileCache(language, location);
         }

         if(!file.toFile().exists())
         {
            return null;
         }

         try(BufferedReader br = Files.newBufferedReader(file))
         {
            // The trailing tab keeps a name such as "Paris" from matching a line for "Paris Nord".
            String lookupLocation = location + SEPARATOR;
            Optional<String> matchingLine = getFileStream(br).filter(line -> line.startsWith(lookupLocation)).findFirst();

            if(matchingLine.isPresent() && !matchingLine.get().isEmpty())
            {
               return FileLine.parse(matchingLine.get()).geoLoc;
            }
         }
         catch(IOException | NumberFormatException ex)
         {
            throw new CdRuntimeException(ex, "GeoService Error : " + ex.getLocalizedMessage());
         }

         return null;
      }
   }

   @Nullable
   private GeoLocation preloadFileCache(String language, String location)
   {
      MutableObject matchingGeo = new MutableObject();

      // The load runs once per language. On later calls the value stays null, which is fine
      // because every row is then already in the memory cache, and getLocationFromCache checks
      // that first.
      loadedFiles.computeIfAbsent(language, key -> {
         Path file = getFile(language);

         if(Files.exists(file))
         {
            try(BufferedReader br = Files.newBufferedReader(file))
            {
               getFileStream(br).forEach(line -> {
                  FileLine parsedLine = FileLine.parse(line);
                  String loc = parsedLine.location;
                  GeoLocation geoLocation = parsedLine.geoLoc;

                  if(location.equals(loc))
                  {
                     matchingGeo.setValue(geoLocation);
                  }

                  // Every row goes into memory, not just the requested one, so later lookups skip
                  // the file.
                  localCache.get(language).put(loc, geoLocation);
               });
            }
            catch(IOException | NumberFormatException ex)
            {
               throw new CdRuntimeException(ex, "GeoService Error : " + ex.getLocalizedMessage());
            }
         }

         return SEPARATOR;
      });

      return (GeoLocation) matchingGeo.getValue();
   }

   private void addToCache(String language, String location, GeoLocation geoLocation)
   {
      Map<String, GeoLocation> locationMap = localCache.get(language);
      // Only a location not already in memory is appended to the file, so when the same name
      // appears twice in one batch it is written only once.
      if(locationMap.putIfAbsent(location, geoLocation) == null)
      {
         addToFile(language, location, geoLocation);
      }
   }

   private void addToFile(String language, String location, GeoLocation geoLocation)
   {
      Path path = getFile(language);

      synchronized(LOCK)
      {
         try
         {
            Writer writer = getNotThreadSafeFileWriter(path);
            String newLine = FileLine.toLine(location, geoLocation);
            writer.append(newLine);
         }
         catch(IOException ex)
         {
            throw new CdRuntimeException(ex, "GeoService File Error : " + ex.getLocalizedMessage());
         }
      }
   }

   private Path getFile(String language)
   {
      synchronized(LOCK)
      {
         // Caches the resolved path per language, so the directory check runs once for each
         // language.
         return cacheFiles.computeIfAbsent(language, lang -> {
            Path file = Paths.get(cacheDirectoryName, "geoCache-" + lang + ".txt");
            checkInCacheDirectory(file, lang);
            return file;
         });
      }
   }

   private void checkInCacheDirectory(Path file, String language)
   {
      Path base = Paths.get(cacheDirectoryName).toAbsolutePath().normalize();
      Path parent = file.toAbsolutePath().normalize().getParent();

      // The file must sit directly inside the cache directory. "en" gives geoCache-en.txt and
      // passes, while a language such as "a/b" puts the file in a subdirectory and is rejected.
      if(parent == null || !parent.equals(base))
      {
         throw new IllegalArgumentException("GeoService Error : invalid language '" + language + "'");
      }
   }

   /**
    * The caller must hold LOCK. The writer opens the file in append mode, is kept open for reuse,
    * and writes the header only when the file did not exist yet.
    */
   private Writer getNotThreadSafeFileWriter(Path path) throws IOException
   {
      Writer writer = fileWriters.get(path);

      if(writer == null)
      {
         File file = path.toFile();
         boolean addHeader = !file.exists();

         writer = new FileWriter(file, StandardCharsets.UTF_8, true);
         if(addHeader)
         {
            writer.write(FileLine.header());
            writer.flush();
         }

         fileWriters.put(path, writer);
      }

      return writer;
   }

   private Stream<String> getFileStream(BufferedReader br)
   {
      // the first line is the header
      return br.lines().skip(1);
   }

   public void deleteCacheFiles()
   {
      synchronized(LOCK)
      {
         // Clearing loadedFiles lets preload mode read the new files. The writers are closed
         // before their files are deleted, and the memory cache is left as it is.
         loadedFiles.clear();
         cacheFiles.clear();
         fileWriters.values().forEach(IOUtils::closeQuietly);
         fileWriters.clear();

         File[] files = new File(cacheDirectoryName).listFiles();
         if(files != null)
         {
            Arrays
                .stream(files)
                .filter(file -> file.getName().startsWith("geoCache-"))
                .forEach(File::delete);
         }
      }
   }

   public void clearMemoryCache()
   {
      localCache.clear();
   }

   /**
    * Holds one cache file row: the location followed by an optional formatted address, latitude
    * and longitude, all tab-separated.
    */
   private static class FileLine
   {
      String location;
      GeoLocation geoLoc;

      public FileLine(String location, GeoLocation geoLoc)
      {
         this.location = location;
         this.geoLoc = geoLoc;
      }

      static FileLine parse(String line)
      {
         String[] matches = line.split(SEPARATOR);
         String loc = matches[0];
         GeoLocation geoLocation;

         // An unresolved location is stored as the name followed by a tab. For example "Nowhere\t"
         // splits into ["Nowhere"], because split drops trailing empty strings, so it comes back
         // as an empty GeoLocation.
         if(matches.length < 4)
         {
            geoLocation = new GeoLocation();
         }
         else
         {
            String fAddress = matches[1];
            // Non-numeric coordinates throw NumberFormatException, which the callers wrap in
            // CdRuntimeException.
            BigDecimal lat = new BigDecimal(matches[2]);
            BigDecimal lng = new BigDecimal(matches[3]);

            geoLocation = new GeoLocation(fAddress, lat, lng);
         }

         return new FileLine(loc, geoLocation);
      }

      static String header()
      {
         return "Location\tformattedAddress\tLatitude\tLongitude" + System.lineSeparator();
      }

      static String toLine(String location, GeoLocation geoLoc)
      {
         // Must stay in step with parse and header: the fields are written in the same order, and
         // an empty GeoLocation writes only the name and a tab.
         return location + SEPARATOR + (geoLoc.isEmpty() ? "" : geoLoc.fAddress + SEPARATOR + geoLoc.lat + SEPARATOR + geoLoc.lng) + System.lineSeparator();
      }
   }
}
