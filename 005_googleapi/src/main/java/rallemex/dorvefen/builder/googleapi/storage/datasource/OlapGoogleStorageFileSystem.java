/*
 * Exposes the objects of one Cloud Storage bucket through the builder's abstract file system,
 * treating each object name as a file name. Opening and closing are forwarded to the storage
 * connection, which supplies the JSON client and bucket name for every request. Reads download an
 * object's media and wrap the stream in a reader with the requested encoding. Multi-file reads
 * first list every bucket object through the filter, then open each object only when its reader is
 * asked for, so the whole listing finishes before any download. Existence checks fetch object
 * metadata and treat an HTTP 404 as absent.
 */
package rallemex.dorvefen.builder.googleapi.storage.datasource;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpResponse;
import com.google.api.services.storage.Storage;
import com.google.api.services.storage.model.Objects;
import com.google.api.services.storage.model.StorageObject;

import rallemex.common.utils.CdBufferedMultiLineReader;
import rallemex.common.utils.CdLineReader;
import rallemex.dorvefen.builder.common.OlapAbstractFileSystem;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.fs.OlapFileNameFilter;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OlapGoogleStorageFileSystem extends OlapAbstractFileSystem
{
   /**
    * Shared by all requests; onOpen opens it and onClose closes it.
    */
   private final OlapBuilderGoogleStorageConnection connection;

   public OlapGoogleStorageFileSystem(OlapBuilderGoogleStorageConnection connection)
   {
      this.connection = connection;
   }

   @Override
   public void onOpen(OlapRuntimeContext context) throws OlapBuilderErrorException
   {
      connection.onOpen(context);
   }

   @Override
   public void onClose()
   {
      connection.close();
   }

   @Override
   public InputStream getInputStream(OlapRuntimeContext context, String untrustedFileName,
                                     String fileEncoding)
   {
      // context and fileEncoding are not used; the raw object bytes are returned.
      return getInputStream(untrustedFileName);
   }

   @Override
   public @NotNull BufferedReader getReader(OlapRuntimeContext context, String untrustedFileName,
                                            String fileEncoding)
   {
      return createReader(untrustedFileName, fileEncoding);
   }

   @Override
   public List<Supplier<BufferedReader>> getMultiFileBufferedReaders(OlapRuntimeContext context, @Nullable Predicate<String> fileFilter,
                                                                     boolean sorted, String fileEncoding)
   {
      List<String> strings = getFileNames(fileFilter);
      // Each supplier opens its object only when invoked, so nothing is downloaded here; the
      // sorted flag is not applied, so the order is the listing order.
      return strings.stream().map(s -> ((Supplier<BufferedReader>) () -> getReader(context, s, fileEncoding))).collect(Collectors.toList());
   }

   @Override
   public CdLineReader createMultiFileReader(OlapRuntimeContext context, boolean sorted, @Nullable Predicate<String> fileFilter,
                                  String fileEncoding)
   {
      List<String> streamNames = getFileNames(fileFilter);
      // The multi-line reader gets all names up front and opens each object through the function
      // when it reaches it.
      return new CdBufferedMultiLineReader(streamNames, streamName -> getReader(context, streamName, fileEncoding));
   }

   private @NotNull List<String> getFileNames(@Nullable Predicate<String> fileFilter)
   {
      // A null filter accepts every name.
      return doGetFileNames(name -> fileFilter == null || fileFilter.test(name));
   }

   @Override
   public List<String> listLocalFileNames(OlapFileNameFilter filter)
   {
      // The caller's filter is passed on unchanged, so no null check applies here.
      return doGetFileNames(filter);
   }

   @Override
   public boolean fileExists(OlapRuntimeContext context, String untrustedFileName)
   {
      return doFileExists(untrustedFileName);
   }

   @Override
   public String getUnderlyingAbsolutePathForUserError(OlapRuntimeContext context, @Nullable String untrustedFileName)
   {
      // Only builds a browser-style location from bucket and name for error messages; no request
      // is made and the name is not encoded.
      return "https://storage.cloud.google.com/" + connection.getBucketName() + "/" + untrustedFileName;
   }

   private BufferedReader createReader(String fileName, String fileEncoding)
   {
      try
      {
         InputStream content = getInputStream(fileName);
         // An unknown encoding name makes InputStreamReader throw UnsupportedEncodingException, an
         // IOException, which becomes an IO_ERROR carrying the file name. Failures inside
         // getInputStream arrive as RuntimeException and pass through unmapped.
         return new BufferedReader(new InputStreamReader(content, fileEncoding));
      }
      catch (IOException ex)
      {
         throw new OlapBuilderErrorException(OlapBuilderErrorCode.IO_ERROR, ex.getMessage(), fileName);
      }
   }

   private InputStream getInputStream(String fileName)
   {
      try
      {
         Storage client = connection.getJsonClient();
         String bucketName = connection.getBucketName();
         Storage.Objects.Get getRequest = client.objects().get(bucketName, fileName);
         // Direct download fetches the object in one request instead of in resumable chunks.
         getRequest.getMediaHttpDownloader().setDirectDownloadEnabled(true);
         // executeMedia returns the object's content rather than its metadata JSON; the caller
         // owns the returned stream.
         HttpResponse httpResponse = getRequest.executeMedia();
         return httpResponse.getContent();
      }
      catch (IOException ex)
      {
         throw new RuntimeException(ex);
      }
   }

   private boolean doFileExists(String fileName)
   {
      try
      {
         Storage client = connection.getJsonClient();
         String bucketName = connection.getBucketName();
         Storage.Objects.Get getRequest = client.objects().get(bucketName, fileName);
         // The metadata itself is unused; reaching the next line means the object exists.
         StorageObject storageObject = getRequest.execute();
         return true;
      }
      catch (GoogleJsonResponseException ex)
      {
         // Only 404 maps to false; any other status, such as a refused access, is rethrown as an
         // IO_ERROR.
         if (ex.getDetails().getCode() == 404)
         {
            return false;
         }
         throw new OlapBuilderErrorException(ex, OlapBuilderErrorCode.IO_ERROR, ex.getMessage());
      }
      catch (IOException ex)
      {
         throw new OlapBuilderErrorException(ex, OlapBuilderErrorCode.IO_ERROR, ex.getMessage());
      }
   }

   private List<String> doGetFileNames(OlapFileNameFilter filter)
   {
      try
      {
         List<String> names = new ArrayList<>();

         Storage client = connection.getJsonClient();
         // No prefix or delimiter is set, so every object in the bucket is listed, including names
         // containing slashes.
         Storage.Objects.List request = client.objects().list(connection.getBucketName());

         // walk through all result pages of the bucket listing
         Objects objects;
         do
         {
            objects = request.execute();
            // A page may carry no items, as with an empty bucket, and getItems is then null.
            if (objects.getItems() != null)
            {
               objects.getItems().stream().map(StorageObject::getName).filter(filter::accept).forEach(names::add);
            }
            // The next page token is copied before the loop test; with three pages the tokens go
            // A, B, then null, so execute runs three times and the null token on the last page is
            // never sent.
            request.setPageToken(objects.getNextPageToken());
         }
         while (objects.getNextPageToken() != null);

         return names;
      }
      catch (IOException ex)
      {
         // The extra message asks whether the bucket exists and is accessible, since a wrong
         // bucket name or missing rights usually fails here first.
         throw new OlapBuilderErrorException(ex, OlapBuilderErrorCode.IO_ERROR, ex.getMessage(),
               "Does the bucket, '" + connection.getBucketName() + "' ,exists and it is accessible (check available in https://console.cloud.google.com/storage/browser )?");
      }
   }
}
