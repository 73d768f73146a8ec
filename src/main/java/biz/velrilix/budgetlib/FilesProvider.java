package biz.velrilix.budgetlib;

import androidx.core.content.FileProvider;

/**
 * Shares backup and export files with other apps through content URIs (authority
 * biz.velrilix.providers.files.pro); the shared folders are listed in the provider's
 * FILE_PROVIDER_PATHS resource.
 */
public class FilesProvider extends FileProvider {
}
