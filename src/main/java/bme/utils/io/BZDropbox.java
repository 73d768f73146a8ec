/*
 * Keeps a Dropbox OAuth2 access token in private shared preferences and uses it to build API
 * clients that upload, list and delete files in the Dropbox root folder. A token comes either from
 * preferences or from the Auth helper after a sign-in flow, and is saved once obtained. API
 * failures are printed and, for listing and deletion, recorded with Event.write rather than
 * thrown, so callers see only an empty or partial result.
 */
package bme.utils.io;

import android.content.Context;
import android.content.SharedPreferences;

import biz.velrilix.budgetlib.R;

import bme.database.sqlobjects.Event;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BZDropbox
{
	/**
	 * Name of the shared preferences file that holds the token under the key accessToken.
	 */
	static private String DropboxSettings = "Dropbox";

	public static String getAccessToken(Context context)
	{
		String accessToken = readAccessToken(context);
		if (accessToken == null || accessToken.isEmpty())
		{
			// Picks up a token produced by a finished Auth sign-in, if any, and saves it so later
			// calls read it from preferences.
			accessToken = Auth.getOAuth2Token();
			if (accessToken != null && (!accessToken.isEmpty())) writeAccessToken(context, accessToken);
		}
		return accessToken;
	}

	public static String readAccessToken(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(DropboxSettings, Context.MODE_PRIVATE);
		// Returns an empty string, not null, when no token has been saved.
		String accessToken = prefs.getString("accessToken", "");
		return accessToken;
	}

	public static void writeAccessToken(Context context, String accessToken)
	{
		SharedPreferences prefs = context.getSharedPreferences(DropboxSettings, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("accessToken", accessToken);
		edit.commit();
	}

	public static String getAccessTokenOrAuth(Context context)
	{
		String accessToken = readAccessToken(context);
		if (accessToken == null || accessToken.isEmpty())
		{
			accessToken = Auth.getOAuth2Token();
			if (accessToken == null)
			{
				// Starts the OAuth2 sign-in with the app key from resources; this call still
				// returns without a token, which a later call can fetch from Auth.
				Auth.startOAuth2Authentication(context, context.getText(R.string.dbx_app_key).toString());
			}
			writeAccessToken(context, accessToken);
		}
		return accessToken;
	}

	public static DbxClientV2 getClient(String accessToken)
	{
		// Create Dropbox client
		DbxRequestConfig config = DbxRequestConfig.newBuilder("Budget Blitz").build();
		return new DbxClientV2(config, accessToken);
	}

	public static boolean saveFile(String accessToken, File file)
	{
		FileInputStream inputStream = null;
		try
		{
			inputStream = new FileInputStream(file);
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		if (inputStream != null)
		{
			DbxClientV2 client = getClient(accessToken);
			if (client != null)
			{
				try
				{
					// Upload the stream to Dropbox
					client.files().uploadBuilder("/" + file.getName()).uploadAndFinish(inputStream);
					return true;
				}
				catch (DbxException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				finally
				{
					try
					{
						inputStream.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		return false;
	}

	public static ArrayList<Metadata> getMetadataList(Context context, String accessToken, MetadataFilter filter)
	{
		ArrayList<Metadata> result = new ArrayList<>();
		DbxClientV2 client = getClient(accessToken);
		if (client != null)
		{
			ListFolderResult fileslist = null;
			try
			{
				// An empty path lists the root folder; entries arrive in pages fetched by cursor
				// until getHasMore is false or a request fails, and then the entries gathered so
				// far are returned.
				fileslist = client.files().listFolder("");
			}
			catch (DbxException e)
			{
				e.printStackTrace();
				Event.write(context, e);
			}
			if (fileslist != null)
			{
				while (true)
				{
					for (Metadata metadata : fileslist.getEntries())
					{
						// A null filter accepts every entry.
						if (filter == null) result.add(metadata);
						else if (filter.accept(metadata)) result.add(metadata);
					}
					if (!fileslist.getHasMore())
					{
						break;
					}
					try
					{
						fileslist = client.files().listFolderContinue(fileslist.getCursor());
					}
					catch (DbxException e)
					{
						e.printStackTrace();
						Event.write(context, e);
						break;
					}
				}
			}
		}
		return result;
	}

	public static void deleteOldFiles(Context context, String accessToken, final String prefix, final int keepCount)
	{
		ArrayList<Metadata> files = getMetadataList(context, accessToken, new MetadataFilter()
		{
			@Override
			public boolean accept(Metadata metadata)
			{
				return metadata.getName().startsWith(prefix);
			}
		});
		if (files.size() > keepCount)
		{
			// Sorted by name in descending order, so the first keepCount entries are kept and the
			// rest deleted: backup-1, backup-2, backup-3 with keepCount 2 keeps backup-3 and
			// backup-2 and deletes backup-1.
			Collections.sort(files, new Comparator<Metadata>()
			{
				@Override
				public int compare(Metadata lhs, Metadata rhs)
				{
					return rhs.getName().compareTo(lhs.getName());
				}
			});
			for (int index = keepCount; index < files.size(); index++)
			{
				deleteFile(context, accessToken, files.get(index));
			}
		}
	}

	public static void deleteFile(Context context, String accessToken, Metadata metadata)
	{
		DbxClientV2 client = getClient(accessToken);
		if (client != null)
		{
			try
			{
				client.files().delete(metadata.getPathLower());
			}
			catch (DbxException e)
			{
				e.printStackTrace();
				Event.write(context, e);
			}
		}

	}

	public interface MetadataFilter
	{
		boolean accept(Metadata metadata);
	}
}
