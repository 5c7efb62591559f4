package com.zallador.event.routing.configuration.validation.shared;

import com.zallador.event.routing.configuration.RoutingException;
import com.zallador.event.routing.configuration.ValidationMessage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared implementation of validation rules that can be applied to storage locations. 
 * E.g. for storing the persisted configuration data, database data, etc.
 * 
 */
public class StorageLocation extends BasicValidator {

    private static final Logger logger =
            LoggerFactory.getLogger(StorageLocation.class);

    /**
     * Holds the caller's value for regular locations; it can be null only for a default instance.
     */
    private String storageLocation;
    private boolean isDefault = false;


    /**
     * Constructs a {@link StorageLocation} instance from the given {@code storageLocation} string and one or several given
     * {@code defaultStorageLocation} strings. The {@code storageLocation} is the storage location to be validated. If no
     * {@code defaultStorageLocation} is supplied or if the {@code storageLocation} is not equal to any of the given
     * {@code defaultStorageLocation} strings, the {@link StorageLocation} instance is treated as a regular storage location.
     * If instead the {@code storageLocation} matches any of the default storage location strings, the {@link StorageLocation}
     * instance serves as a default storage location, meaning that no further validations will be performed on it. The strings
     * in the {@code defaultStorageLocation} param have to be supplied in {@link String} format.
     *
     * @param storageLocation        The storage location string
     * @param defaultStorageLocation The default storage location string(s)
     */
    public StorageLocation(String storageLocation, Object... defaultStorageLocation) {
        // This local is set only when both the array itself and the location are null. A match
        // found by the helper sets the field directly, and either makes a default instance.
        boolean isDefault = false;
        String defaultStorageLocationString = null;

        // Calling with no varargs passes an empty array, not null, so reaching this branch needs
        // an explicit (Object[]) null argument.
        if (defaultStorageLocation == null) {
            if (storageLocation == null) {
                isDefault = true;
            }
        } else {
            // On a match, this.storageLocation takes the matching default string, which is null
            // for a null location matched by a null element.
            defaultStorageLocationString = getDefaultStorageLocationString(storageLocation, defaultStorageLocation);
        }

        if (isDefault || this.isDefault) {
            this.isDefault = true;
            this.storageLocation = defaultStorageLocationString;
        } else {
            if (storageLocation == null)
                throw new IllegalArgumentException(Messages.getMessage("EDAERBCE0048"));
            this.storageLocation = storageLocation;
        }
    }


    private String getDefaultStorageLocationString(String storageLocation, Object[] defaultStorageLocation) {
        // The first match wins. Only String elements take part; Path or other objects are ignored
        // by this constructor.
        for (Object object : defaultStorageLocation) {

            if (storageLocation == null && object == null) {
                isDefault = true;
                return null;
            } else if (object instanceof String) {
                String defaultString = (String) object;
                // The comparison is case-insensitive, so "Data" matches a default of "data".
                if ( defaultString != null && (storageLocation != null &&
                         (( defaultString.isEmpty() && storageLocation.isEmpty()) || storageLocation.equalsIgnoreCase(defaultString)))) {
                    isDefault = true;
                    return defaultString;
                }
            }
        }

        return null;
    }

    /**
     * Constructs a {@link StorageLocation} instance from the given {@code storageLocationPath} Path and one or several given
     * {@code defaultStorageLocation} Paths or Strings. The {@code storageLocationPath} is the storage location to be
     * validated. If no {@code defaultStorageLocation} is supplied or if the {@code storageLocationPath} is not equal to any
     * of the given {@code defaultStorageLocation} paths, the {@link StorageLocation} instance is treated as a regular storage
     * location.
     * If instead {@code storageLocationPath} instance matches any of the default storage location paths, the
     * {@link StorageLocation} instance serves as a default storage location, meaning that no further validations will be
     * performed on it. The paths in the {@code defaultStorageLocation} can be supplied as {@link Path} objects or
     * String representations of paths.
     *
     * @param storageLocationPath    The storage location path
     * @param defaultStorageLocation The default storage location path(s) or path Strings
     */
    public StorageLocation(Path storageLocationPath, Object... defaultStorageLocation) {
        // Same split as in the String constructor: this local is set only for a null array with a
        // null path, while helper matches set this.isDefault; either makes a default instance.
        boolean isDefault = false;
        String defaultStorageLocationPathString = null;

        if (defaultStorageLocation == null) {
            if (storageLocationPath == null) {
                isDefault = true;
            }
        } else {
            // On a match, this.storageLocation becomes the matching default's string, or null
            // for a null path matched by a null element.
            defaultStorageLocationPathString = getDefaultStorageLocationPathString(storageLocationPath, defaultStorageLocation);
        }

        if (isDefault || this.isDefault) {
            this.isDefault = true;
            this.storageLocation = defaultStorageLocationPathString;
        } else {
            if (storageLocationPath == null)
                throw new IllegalArgumentException(Messages.getMessage("EDAERBCE0049"));
            this.storageLocation = storageLocationPath.toString();
        }
    }

    private String getDefaultStorageLocationPathString(Path storageLocationPath, Object[] defaultStorageLocation) {
        for (Object object : defaultStorageLocation) {

            if (storageLocationPath == null && object == null) {
                isDefault = true;
                return null;
            } else if (object instanceof Path) {
                Path defaultPath = (Path) object;
                // Path.equals does not normalize, so "a/./b" does not match "a/b".
                if (storageLocationPath != null && (defaultPath != null && storageLocationPath.equals(defaultPath))) {
                    isDefault = true;
                    return defaultPath.toString();
                }
            } else if (object instanceof String) {
                String defaultString = (String) object;
                // This is an exact, case-sensitive comparison with the path's toString, unlike the
                // case-insensitive match in the String constructor.
                if (storageLocationPath != null && (defaultString != null && storageLocationPath.toString().equals(defaultString))) {
                    isDefault = true;
                    return defaultString;
                }

            }

        }
        return null;
    }

    /**
     * Checks whether the {@link StorageLocation} is a default location and if it is not,
     * whether it is an absolute path of an existing directory.
     *
     * @return An empty collection
     * @throws RoutingException if it is not a default location and not an absolute path of an existing directory
     */
    public Collection<ValidationMessage> check() throws RoutingException {
        // Default locations skip every check below.
        if (!isDefault()) {
            // Paths.get may throw the unchecked InvalidPathException for a malformed string.
            Path path = Paths.get(storageLocation);
            // A missing path is reported on its own; the directory and absolute checks run only
            // when the path exists. A relative path is resolved against the working directory for
            // this test.
            if (!Files.exists(path)) {
                throwCVE(Messages.getMessage("EDAERBCE0042", storageLocation), logger);
            } else {
                if (!Files.isDirectory(path)) {
                    throwCVE(Messages.getMessage("EDAERBCE0040", storageLocation), logger);
                }
                // This check runs for existing directories and non-directories alike, so an
                // existing relative directory still fails here.
                if (!path.isAbsolute()) {
                    throwCVE(Messages.getMessage("EDAERBCE0041", storageLocation), logger);
                }
            }
        }
        // The returned list is immutable, so callers cannot add to it.
        return Collections.emptyList();
    }


    /**
     * Checks whether the {@link StorageLocation} is a default location, meaning an empty, relative or not existing path
     * is accepted.
     *
     * @return True if it is a default location, otherwise false
     */

    public boolean isDefault() {
        return isDefault;
    }

    /**
     * Returns the storage location as a String
     */
    @Override
    public String toString() {
        return storageLocation;

    }


    /**
     * Returns the path of this passed {@code storageLocation}
     */
    public Path toPath() {
        // For a default instance holding null, Paths.get throws NullPointerException.
        return Paths.get(storageLocation);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (isDefault ? 1231 : 1237);
        result = prime * result + ((storageLocation == null) ? 0 : storageLocation.hashCode());
        return result;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        StorageLocation other = (StorageLocation) obj;
        // This compares exactly the fields hashCode uses, so equal instances hash equally.
        // Location strings are compared case-sensitively here, even though the String constructor
        // matches defaults case-insensitively.
        if (isDefault != other.isDefault) {
            return false;
        }
        if (storageLocation == null) {
            if (other.storageLocation != null) {
                return false;
            }
        } else if (!storageLocation.equals(other.storageLocation)) {
            return false;
        }
        return true;
    }

}
