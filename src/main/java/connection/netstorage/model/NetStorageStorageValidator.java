/*
 * Validation for NetStorage storage that adds no checks of its own and returns the
 * StorageValidator result unchanged.
 */
package connection.netstorage.model;

import com.jgoodies.validation.ValidationResult;

import connection.storage.Storage;
import connection.storage.StorageValidator;

public class NetStorageStorageValidator extends StorageValidator
{
    @Override
    public ValidationResult validate(final Storage pStorage)
    {
        return super.validate(pStorage);
    }
}
