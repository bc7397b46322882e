/*
 * Keeps one GoogleAuthorizationService per account scope and persists all of their stored
 * credentials in a single file encrypted with AESCryptoEncoder. The file holds one version byte,
 * followed by a Java-serialized map from account scope to a map of sub scope to serialized
 * StoredCredential bytes. Services are loaded lazily on the first getService call, and an unknown
 * scope gets a new empty service. Each service writes through a MyDataStore whose set, delete and
 * clear call back into save, so every change rewrites the whole file.
 */
package rallemex.dorvefen.builder.googleapi.authorization;

import com.google.api.client.auth.oauth2.StoredCredential;
import com.google.api.client.util.IOUtils;
import com.google.api.client.util.Lists;
import com.google.api.client.util.store.AbstractDataStore;
import com.google.api.client.util.store.AbstractDataStoreFactory;
import com.google.api.client.util.store.DataStore;
import com.google.api.client.util.store.DataStoreUtils;

import rallemex.common.exception.CdRuntimeException;
import rallemex.common.security.AESCryptoEncoder;
import rallemex.dorvefen.configuration.OlapConfigurationError;
import rallemex.dorvefen.configuration.OlapConfigurationErrorCode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.Nullable;

public class GoogleAuthorizationStore implements Serializable {
    private static final long serialVersionUID;
    /**
     * The OAuth out-of-band redirect, under which Google shows the authorization code to the user
     * instead of redirecting a browser; every service built here uses it.
     */
    private static final String redirectUri = "urn:ietf:wg:oauth:2.0:oob";
    /**
     * Static, so all store instances share it: read sets it from the first byte of the last file
     * read, and save writes it back. It starts at 0.
     */
    private static int version;

    static {
        serialVersionUID = -283577217399452826L;
        version = 0;
    }

    /**
     * Guards read and save; this is a different monitor from the instance lock taken by
     * loadFactories.
     */
    private final Object lock = new Object();
    /**
     * Created with a reference to this store, so every data store it produces can trigger save on
     * this store.
     */
    private final MyDataStoreFactory factory = new MyDataStoreFactory(this);

    @Nullable
    private final File certificationFile;
    @Nullable
    private File file;

    /**
     * Null until the first load; volatile so that the unsynchronized check in getService sees a
     * map published by read on another thread.
     */
    private volatile Map<String, GoogleAuthorizationService> factories;

    /**
     * constructor
     *
     * @param file
     */
    private GoogleAuthorizationStore(File file) {
        this(file, null);
    }

    /**
     * constructor
     *
     * @param file
     * @param certificationFile
     */
    public GoogleAuthorizationStore(File file, @Nullable File certificationFile) {
        this.file = file;
        this.certificationFile = certificationFile;
    }

    /**
     * return the GA's service identified by the {@param accountScope}
     * on the case if the service is not registred, a new service will be created
     *
     * @param accountScope
     * @return
     */
    public GoogleAuthorizationService getService(String accountScope) {
        // Double-checked loading: the unsynchronized null test skips locking once the map is
        // loaded, and loadFactories tests again under its lock, so the file is read only while the
        // map is still null.
        if (factories == null) {
            try {
                loadFactories();
            } catch (IOException e) {
                // A read failure, including a file that does not exist, surfaces as a
                // configuration IO error; factories stays null, so the next call tries again.
                throw new CdRuntimeException(new OlapConfigurationError(OlapConfigurationErrorCode.IO_ERROR, "GoogleAuthorizationService: " + e.getLocalizedMessage()));
            }
        }

        // An unknown scope gets a new service with an empty data store; nothing reaches the file
        // until a credential is stored in it.
        return factories.computeIfAbsent(accountScope, (t) -> buildFactory(accountScope));
    }

    private GoogleAuthorizationService buildFactory(String accountScope) {
        // createDataStore is called directly, so each call yields a new MyDataStore instead of one
        // cached by the factory base class.
        return new GoogleAuthorizationService(certificationFile, factory.createDataStore(accountScope), accountScope, redirectUri);
    }

    private synchronized void loadFactories() throws IOException {
        if (factories != null) {
            return;
        }

        read();
    }

    /**
     * read the datatore content
     *
     * @throws IOException
     */
    protected void read() throws IOException {
        synchronized (lock) {
            // The map is filled first and assigned only once the file has been read, so a failure
            // part way through leaves the previous state in place.
            Map<String, GoogleAuthorizationService> loaded = new ConcurrentHashMap<>();

            // Without a file the store works in memory only, and save then does nothing.
            if (file == null) {
                factories = loaded;
                return;
            }

            byte[] encriptedContent = FileUtils.readFileToByteArray(file);

            InputStream is = new ByteArrayInputStream(new AESCryptoEncoder().decrypt(encriptedContent));

            version = is.read();
            // Empty decrypted content has no version byte and is treated as a store with no
            // accounts.
            if (version == -1) {
                factories = loaded;
                return;
            }

            // The rest of the stream is one serialized map, and its inner maps become the live
            // backing maps of the restored data stores, so later writes change them in place.
            Map<String, HashMap<String, byte[]>> keyMaps = (Map<String, HashMap<String, byte[]>>) IOUtils.deserialize(is);
            for (Map.Entry<String, HashMap<String, byte[]>> entry : keyMaps.entrySet()) {
                String id = entry.getKey();
                HashMap<String, byte[]> keyMap = entry.getValue();

                DataStore<StoredCredential> ds = new MyDataStore<StoredCredential>(factory, id, keyMap);
                // Building the service loads every stored credential through a new flow, so
                // reading the file also needs readable client secrets.
                GoogleAuthorizationService srv = new GoogleAuthorizationService(certificationFile, ds, id, redirectUri);

                loaded.put(id, srv);
            }
            factories = loaded;
        }
    }

    /**
     * save the datastore into the file
     *
     * @throws IOException
     */
    protected void save() throws IOException {
        synchronized (lock) {
            if (file == null) {
                return;
            }

            // Rebuilt from every service on each save, including services without credentials,
            // which are written as empty maps; before the first load, only the version byte and an
            // empty map are written.
            final Map<String, HashMap<String, byte[]>> keyMaps = new HashMap<>();
            if (factories != null) {
                for (Map.Entry<String, GoogleAuthorizationService> entry : factories.entrySet()) {
                    String id = entry.getKey();
                    GoogleAuthorizationService srv = entry.getValue();
                    // The cast holds for services created here, since each of them gets a
                    // MyDataStore; its live map is serialized as it is.
                    HashMap<String, byte[]> map = ((MyDataStore) srv.getDataStore()).getKeyValueMap();

                    keyMaps.put(id, map);
                }
            }

            ByteArrayOutputStream os = new ByteArrayOutputStream();

            // OutputStream.write keeps only the low 8 bits, and read returns one unsigned byte, so
            // the version comes back unchanged only for values 0 to 255.
            os.write(version);

            IOUtils.serialize(keyMaps, os);

            byte[] content = new AESCryptoEncoder().encrypt(os.toByteArray());

            // Overwrites the whole file with the freshly encrypted content.
            FileUtils.writeByteArrayToFile(file, content);
        }
    }

    /**
     * return the item count
     *
     * @return
     */
    public int getServiceCount() {
        // Reports 0 before the first getService call, even when the file holds accounts, since
        // loading is lazy.
        return factories == null ? 0 : factories.size();
    }

    /**
     * build a new instance of the authorization
     *
     * @param file
     * @param certificationFile
     * @return
     */
    public static GoogleAuthorizationStore create(File file, @Nullable File certificationFile) {
        return new GoogleAuthorizationStore(file, certificationFile);
    }

    /**
     * for the test purpose
     *
     * @param file
     * @return
     */
    static GoogleAuthorizationStore create4Test(File file) {
        // Leaves the certification file null, so services read their client secrets from the
        // encrypted class resource.
        return new GoogleAuthorizationStore(file);
    }

    /**
     * datastore factory, this factory will create the DataStore when the account will be
     * added or loaded.
     */
    private static class MyDataStoreFactory extends AbstractDataStoreFactory {
        /**
         * Back reference used only to forward save to the owning store.
         */
        private final GoogleAuthorizationStore store;

        public MyDataStoreFactory(GoogleAuthorizationStore store) {
            this.store = store;
        }

        @Override
        protected <V extends Serializable> DataStore<V> createDataStore(String id) {
            // Each new store starts empty and shares this factory, so its writes are persisted
            // through save.
            return new MyDataStore<>(this, id);
        }

        /**
         * save the content of the store into the file
         *
         * @throws IOException
         */
        public void save() throws IOException {
            store.save();
        }
    }

    /**
     * the google data store used for the authorizations management
     *
     * @param <V>
     */
    static class MyDataStore<V extends Serializable> extends AbstractDataStore<V> implements Serializable {
        private static final long serialVersionUID = -473217448935493355L;

        /**
         * the lock
         */
        private final Lock lock = new ReentrantLock();

        /**
         * the map, key -> serialized value
         */
        private final HashMap<String, byte[]> keyValueMap;

        private final MyDataStoreFactory storeFactory;

        /**
         * the constructor
         */
        protected MyDataStore(MyDataStoreFactory dataStoreFactory, String id) {
            super(dataStoreFactory, id);

            this.storeFactory = dataStoreFactory;
            this.keyValueMap = new HashMap<>();
        }

        public MyDataStore(MyDataStoreFactory factory, String id, HashMap<String, byte[]> keyMaps) {
            super(factory, id);

            this.storeFactory = factory;
            // The given map is kept as the backing map itself, so changes through this store show
            // up in that same object.
            this.keyValueMap = keyMaps;
        }

        /**
         * facet used to can get the content of the datastore for the datas serialization
         *
         * @return
         */
        public HashMap<String, byte[]> getKeyValueMap() {
            // Returns the live backing map that the owning store serializes on save.
            return keyValueMap;
        }

        void save() throws IOException {
            storeFactory.save();
        }


        @Override
        public final Set<String> keySet() {
            lock.lock();

            try {
                // The lock covers only building the view: the returned set is an unmodifiable view
                // of the backing map, so it follows later changes instead of being a snapshot.
                return Collections.unmodifiableSet(keyValueMap.keySet());
            } finally {
                lock.unlock();
            }
        }

        @Override
        public final Collection<V> values() throws IOException {
            lock.lock();

            try {
                List<V> result = Lists.newArrayList();
                // Every entry is deserialized on each call, so an empty store yields an empty list
                // and one unreadable entry fails the whole call.
                for (byte[] bytes : keyValueMap.values()) {
                    result.add(IOUtils.<V>deserialize(bytes));
                }
                return Collections.unmodifiableList(result);
            } finally {
                lock.unlock();
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public final V get(String key) throws IOException {
            if (key == null) {
                return null;
            }
            lock.lock();
            try {
                // For an absent key the map yields null, and IOUtils.deserialize returns null for
                // null bytes, so a missing key reads as null.
                return (V) IOUtils.deserialize(keyValueMap.get(key));
            } finally {
                lock.unlock();
            }
        }

        @Override
        public final DataStore<V> set(String key, V value) throws IOException {
            lock.lock();

            try {
                // Values are kept as Java-serialized bytes, and the whole file is rewritten before
                // the lock is released; if save throws, the new value stays in memory anyway.
                keyValueMap.put(key, IOUtils.serialize(value));
                save();
            } finally {
                lock.unlock();
            }

            return this;
        }

        @Override
        public DataStore<V> delete(String key) throws IOException {
            if (key == null) {
                return this;
            }

            lock.lock();
            try {
                // Removing an absent key still rewrites the file.
                keyValueMap.remove(key);
                save();
            } finally {
                lock.unlock();
            }

            return this;
        }

        @Override
        public final DataStore<V> clear() throws IOException {
            lock.lock();
            try {
                keyValueMap.clear();
                save();
            } finally {
                lock.unlock();
            }

            return this;
        }

        @Override
        public boolean containsKey(String key) {
            if (key == null) {
                return false;
            }

            lock.lock();
            try {
                return keyValueMap.containsKey(key);
            } finally {
                lock.unlock();
            }
        }

        @Override
        public boolean containsValue(V value) throws IOException {
            if (value == null) {
                return false;
            }

            lock.lock();

            try {
                // Values are compared by their serialized bytes, so two values match only when
                // they serialize identically, not when equals would say so.
                byte[] serialized = IOUtils.serialize(value);

                for (byte[] bytes : keyValueMap.values()) {
                    if (Arrays.equals(serialized, bytes)) {
                        return true;
                    }
                }

                return false;
            } finally {
                lock.unlock();
            }
        }

        @Override
        public boolean isEmpty() {
            lock.lock();

            try {
                return keyValueMap.isEmpty();
            } finally {
                lock.unlock();
            }
        }

        @Override
        public int size() {
            lock.lock();

            try {
                return keyValueMap.size();
            } finally {
                lock.unlock();
            }
        }

        @Override
        public String toString() {
            return DataStoreUtils.toString(this);
        }
    }
}
