/*
 * Singleton client for the backend's user endpoints, reached through the shared client and backend
 * server URL from Support. loginEmail or loginToken stores the UserLite that the feature and
 * premium checks read, so those checks need a successful login first. Backend settings are cached
 * until storeSettings or invalidateUserDb clears them. Avatars are read from the local avatar
 * folder, downloaded into it, or replaced with a bundled badge. Theme and view preferences go to
 * the local SettingsService, and location calls are passed on to WorklocationService.
 */
package se.draletro.assembly64.service;

import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.GenericType;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.scene.image.Image;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.draletro.assembly64.SecuritySupport;
import se.draletro.assembly64.Support;
import se.draletro.assembly64.fx.Theme;
import se.draletro.assembly64.messaging.command.MessageInfo;
import se.draletro.assembly64.model.Backer;
import se.draletro.assembly64.model.HttpException;
import se.draletro.assembly64.model.Settings;
import se.draletro.assembly64.model.UserLite;
import se.draletro.assembly64.model.WorkLocation;
import se.draletro.assembly64.util.ExecutorUtil;
import se.draletro.assembly64.util.HttpUtil;

public class UserService
{
	private static final Logger logger = LoggerFactory.getLogger(UserService.class);
	private static final UserService instance = new UserService();
	/**
	 * Null means getSettings fetches them from the backend on the next call.
	 */
	private Settings settings; 
	private SettingsService localDb = SettingsService.getInstance();
	private PathService pathService = PathService.getInstance();
	private WorklocationService worklocationService = WorklocationService.getInstance();
	/**
	 * Null until a login succeeds; the feature and premium checks dereference it.
	 */
	private UserLite userLite;
	
	/**
	 * The current user's avatar is loaded from disk once and then served from here.
	 */
	private Image myAvatarImage;
	
	private UserService(){}
	
	public static UserService getInstance()
	{
		return instance;
	}

	// ---------------------------
	
	public UserLite getUser()
	{
		return userLite;
	}
	
	public boolean hasFeature(String feature)
	{
		// Matching is an exact, case-sensitive string comparison.
		return this.userLite.getFeatures().stream().filter(item -> item.equals(feature)).count() > 0;
	}
	
	public boolean hasNotFeature(String feature)
	{
		return !hasFeature(feature);
	}
	
	public boolean uploadAvatar(byte[] data, String filename)
	{
		Response response = Support.getClient().target(Support.getBackendServer()).path("/leet/user/avatar/" + Support.base64Encode(filename)).request().put(Entity.entity(data, MediaType.APPLICATION_OCTET_STREAM));
		
		// Any non-2xx status throws, so the method only ever returns true.
		if (response.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL))
		{
			return true;
		}
		else
		{
			throw new RuntimeException("unable to store avatar");
		}
	}
	
	public String getAvatarImageName(Long id)
	{
		Response response = Support.getClient().target(Support.getBackendServer()).path("/leet/user/avatar/name/" + id).request().get();
		
		if (response.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL))
		{
			return response.readEntity(String.class);
		}
		// A non-2xx status gives null rather than an exception.
		return null;
	}
	
	public String getNews()
	{
		return Support.getClient().target(Support.getBackendServer()).path("/leet/user/news").request().get(String.class);
	}
	
	/**
	 * Looks for an avatar in this order: a named avatar already on disk; for the current user with
	 * no name, the first "<id>_" file in the avatar folder, or null; for another user with no
	 * name, a "<id>_123456789" badge file, created if missing; otherwise the named avatar is
	 * downloaded. Any failure is logged and rethrown as a RuntimeException.
	 */
	public Image getAvatarForUser(MessageInfo messageInfo)
	{
		try
		{
			// FilenameUtils.getName drops any directory part of the reported avatar name, so the
			// lookup stays inside the avatar folder.
			File avatarImageFile = new File(pathService.getAvatarFolderAsString() + FilenameUtils.getName(messageInfo.getAvatarName()));
			
			if (messageInfo.getAvatarName() != null && avatarImageFile.exists())
			{
				try (InputStream avatarStream = FileUtils.openInputStream(avatarImageFile))
				{
					final Image avatarImage = new Image(avatarStream);
					
					return avatarImage;
				}
			}
			else if (messageInfo.getAvatarName() == null)
			{
				if (messageInfo.getId().equals(userLite.getId()))
				{
					// The trailing underscore keeps id 42 matching "42_pic.png" but not
					// "421_pic.png"; listFiles returns null if the folder is missing, which ends
					// up in the RuntimeException below.
					final Optional<File> myAvatar = Arrays.stream(pathService.getAvatarFolder().listFiles()).filter(item -> item.getName().startsWith(userLite.getId() + "_")).findFirst();
					
					if (myAvatar.isPresent())
					{
						if (myAvatarImage != null)
						{
							return myAvatarImage;
						}
						try (InputStream avatarStream = FileUtils.openInputStream(myAvatar.get()))
						{
							myAvatarImage = new Image(avatarStream);
						}
						
						return myAvatarImage;
					}
					return null;
				}
				
				// Uses the same fixed suffix that createAnonFile writes, so the badge is copied
				// only once per user.
				File anonImage = new File(pathService.getAvatarFolderAsString() + messageInfo.getId() + "_123456789");
				
				if (anonImage.exists())
				{
					try (InputStream anonStream = FileUtils.openInputStream(anonImage))
					{
						return new Image(anonStream);
					}
				}
				return createAnonFile(messageInfo.getId()).getLeft();
			}
			// Reached only when an avatar name is set but no file with that name exists locally.
			return getAndStoreAvatar(messageInfo.getId(), avatarImageFile.getAbsolutePath()).getLeft();
		}
		catch(Exception e)
		{
			logger.error(e.getMessage());
			throw new RuntimeException(e);
		}
	}
	// Get from leetdb
	public Pair<Image, File> getAndStoreAvatar(Long id, String pathToStore)
	{
		try
		{
			Response response = Support.getClient().target(Support.getBackendServer()).path("/leet/user/avatar/" + id).request().get();
			
			if (response.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL))
			{
				response.getHeaderString("filename");				
				byte[] data = IOUtils.toByteArray(response.readEntity(InputStream.class));
				File target = new File(pathToStore);
				
				FileUtils.writeByteArrayToFile(target, data);

				try (InputStream targetStream = FileUtils.openInputStream(target))
				{
					return Pair.of(new Image(targetStream), target);
				}
			}
			logger.error("Errorcode from server {}", response.getStatus());
			
			return createAnonFile(id);
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Copies the bundled badge image to "<id>_123456789" in the avatar folder and returns it
	 * together with that file.
	 */
	public Pair<Image, File> createAnonFile(Long id)
	{
		try
		{
			InputStream resourceAsStream = getClass().getResourceAsStream("/se/draletro/assembly64/fx/images/assembly64-badge-1.png");
			
			File target = new File(PathService.getInstance().getAvatarFolderAsString() + id + "_123456789");
			
			FileUtils.copyInputStreamToFile(resourceAsStream, target);
			try (InputStream targetStream = FileUtils.openInputStream(target))
			{
				return Pair.of(new Image(targetStream), target);
			}
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}
	
	public boolean preserve(byte[] data, String imageName)
	{
		Response response = Support.getClient().target(Support.getBackendServer()).path("/leet/preservation/upload/" + Support.base64Encode(imageName)).request().put(Entity.entity(data, MediaType.APPLICATION_OCTET_STREAM));
		
		// Only 204 counts as success; a 200 answer returns false.
		return response.getStatus() == 204;
	}
	
	public String[] getBackers()
	{
		Response response = Support.getClient().target(Support.getBackendServer()).path("/leet/user/backers").request().get();
		
		// The backend answers with one semicolon-separated string.
		return response.readEntity(String.class).split(";");
	}
	
	public List<Backer> getDonations()
	{
		return Support.getClient().target(Support.getBackendServer()).path("/leet/user/donations").request().get(new GenericType<List<Backer>>(){});
	}
	
	/**
	 * Posts the cached settings object as JSON and closes the response. The cache is cleared
	 * before the error check, so the next getSettings call re-fetches whether or not the post
	 * failed.
	 */
	public void storeSettings() throws HttpException
	{
		Response response = null;
		
		try
		{
			response = Support.getClient().target(Support.getBackendServer()).path("/leet/user/settings").request().post(Entity.json(settings));
		}
		finally
		{
			if (response != null)
			{
				response.close();
			}
		}
		invalidateUserDb();
		
		if (HttpUtil.isErrorResponse(response))
		{
			throw new HttpException(HttpUtil.getErrorMessage(response));
		}
	}
	
	public boolean sendFeedback(String feedback)
	{
		Response response = null;
		try
		{
			response = Support.getClient().target(Support.getBackendServer()).path("/leet/user/feedback").request().post(Entity.json(feedback));
			// The result is read before the finally block closes the response.
			return HttpUtil.isOkResponse(response);
		}
		finally
		{
			if (response != null)
			{
				response.close();
			}
		}
	}

	public void initiateUsersOnlineFetch()
	{
		// Nothing is returned; the count is fetched on a background thread and published on the
		// "users_online" topic to whoever subscribes.
		ExecutorUtil.executeAsync(() -> 
		{
			MessagingService.getInstance().publish("users_online", Support.getClient().target(Support.getBackendServer()).path("/leet/user/usersonline").request().get(Integer.class));
		});
	}
	
	public String loginEmail(String email, String password) throws HttpException
	{
		// On an error response userLite keeps its previous value; on success it is replaced, and
		// the new token is returned.
		Response response = Support.getClient().target(Support.getBackendServer()).path("/leet/user/login/" + email + "/" + SecuritySupport.encrypt(password)).request().get();
		
		if (HttpUtil.isErrorResponse(response))
		{
			throw new HttpException(HttpUtil.getErrorMessage(response));
		}
		this.userLite = response.readEntity(UserLite.class);
		
		return this.userLite.getToken();
	}
	
	/**
	 * Follows the same flow as loginEmail, sending the passed token through
	 * SecuritySupport.encrypt in place of a password.
	 */
	public String loginToken(String email, String token) throws HttpException
	{
		Response response = Support.getClient().target(Support.getBackendServer()).path("/leet/user/tokenlogin/" + email + "/" + SecuritySupport.encrypt(token)).request().get();
		
		if (HttpUtil.isErrorResponse(response))
		{
			throw new HttpException(HttpUtil.getErrorMessage(response));
		}
		this.userLite = response.readEntity(UserLite.class);
		
		return this.userLite.getToken();
	}
	
	/**
	 * Logs out at the backend and removes the keepmeloggedin setting locally.
	 */
	public void logout()
	{
		Support.getClient().target(Support.getBackendServer()).path("/leet/user/logout").request().get().close();
		this.localDb.deleteSetting("keepmeloggedin", true);
	}
	
	/**
	 * Send a forgot password request for the user
	 * @param email
	 * @return Success message
	 * @throws HttpException
	 */
	public String forgotPassword(String email) throws HttpException
	{
		Response response = Support.getClient().target(Support.getBackendServer()).path("/leet/user/forgotpassword/" + email).request().get();
		
		if (HttpUtil.isErrorResponse(response))
		{
			throw new HttpException(HttpUtil.getErrorMessage(response));
		}
		return response.readEntity(String.class);
	}
	
	public void register(String email, String password) throws HttpException
	{
		Response response = null;
		
		try
		{
			response = Support.getClient().target(Support.getBackendServer()).path("/leet/user/register/" + email + "/" + SecuritySupport.encrypt(password)).request().get();

			if (HttpUtil.isErrorResponse(response))
			{
				throw new HttpException(HttpUtil.getErrorMessage(response));
			}
		}
		finally
		{
			if (response != null)
			{
				response.close();
			}
		}
	}
	
	public String getPublicName()
	{
		return Support.getClient().target(Support.getBackendServer()).path("/leet/user/aliasforpublicplaylists").request().get(String.class);
	}
	
	public void setPublicName(String name) throws HttpException
	{
		Response response = null;
		
		try
		{
			response = Support.getClient().target(Support.getBackendServer()).path("/leet/user/aliasforpublicplaylists").request().post(Entity.json(name));
			
			if (HttpUtil.isErrorResponse(response))
			{
				throw new HttpException(HttpUtil.getErrorMessage(response));
			}	
		}
		finally
		{
			if (response != null)
			{
				response.close();
			}
		}
	}
	
	// ----------------------------
	/**
	 * Clears the cached settings so they are fetched again
	 */
	public void invalidateUserDb()
	{
		this.settings = null;
	}
	
	/**
	 * Lazily fetched: the first call after an invalidation hits the backend and later calls return
	 * the cached object.
	 */
	public Settings getSettings()
	{
		if (settings == null)
		{
			this.settings = Support.getClient().target(Support.getBackendServer()).path("/leet/user/settings").request().get(Settings.class);
		}
		return this.settings;
	}
	
	public Boolean isFreemiumVisual()
	{
		// The visual checks read only the premium flag. Example: premium false and hero mode off
		// gives isFreemiumVisual true, while isPremium is also true.
		return !this.userLite.getPremium();
	}
	
	public Boolean isPremiumVisual()
	{
		return this.userLite.getPremium();
	}
	
	public Boolean isFreemium()
	{
		return !this.isPremium();
	}
	
	public Boolean isPreserver()
	{
		return this.hasFeature("preserver");
	}

	/**
	 * True if the user is premium or hero mode is not active
	 */
	public Boolean isPremium()
	{
		return this.userLite.getPremium() || !this.userLite.getHeroModeActive();
	}
	
	public String resolveDownloadFolderAsString()
	{
		// The download folder is "Download/" under the path of the primary (first) location,
		// normalized by Support.
		return Support.getAndfixPathAsString(this.worklocationService.getLocation(this.worklocationService.getPrimaryInstallationId()).asFile()) + "Download/";
	}
	
	public void deleteExcludesFromLocalDbQuiet()
	{
		deleteExcludesFromLocalDb();
	}
	
	public void deleteExcludesFromLocalDb()
	{
		this.localDb.deleteSettingsWithPrefix("exclude_");
	}
	
	public List<WorkLocation> getLocations()
	{
		return worklocationService.getWorkLocations();
	}
	
	public List<WorkLocation> getOnlineLocations()
	{
		// Keeps only the locations whose folder exists right now, for example on a drive that is
		// currently mounted.
		return getLocations().stream().filter(item -> item.asFile().exists()).collect(Collectors.toList());
	}
	
	public Boolean isLocationAlreadyAdded(String location)
	{
		// Only locations that currently exist are compared, each against the normalized form of
		// the given path.
		return this.getExistingLocations().stream().filter(item -> item.getPath().equals(Support.getAndfixPathAsString(location))).count() > 0;
	}
	
	public List<WorkLocation> getExistingLocations()
	{
		return this.getLocations().stream().filter(item -> item.asFile().exists()).collect(Collectors.toList());
	}
	
	public Theme getTheme()
	{
		String theme = this.localDb.getSetting("theme");
		
		if (theme == null)
		{
			this.localDb.addSetting("theme", Theme.DARK.getTheme());
			theme = "dark";
		}
		return Theme.fromString(theme);
	}
	
	public void setTheme(Theme theme)
	{
		this.localDb.addSetting("theme", theme.getTheme());
	}
	
	public Boolean getIsContentViewMaximized()
	{
		return this.localDb.getSettingBoolean("maximized_contentview", Boolean.FALSE);
	}
	
	public void setIsContentViewMaximized(Boolean maximized)
	{
		this.localDb.addSetting("maximized_contentview", maximized);
	}
	
	public void removeLocation(Long id)
	{
		this.worklocationService.removeWorkLocation(id);
	}
	
	public void locationsAssert()
	{
		// Deduplication depends on WorkLocation's equals; the file is rewritten only when at least
		// one duplicate was dropped.
		List<WorkLocation> distinctLocations = getLocations().stream().distinct().collect(Collectors.toList());
		
		if (getLocations().size() != distinctLocations.size())
		{
			worklocationService.storeWorkLocations(distinctLocations);
		}	
	}
	
	/**
	 * Looks both ids up, throwing if either is absent, removes the source and reinserts it at the
	 * target's old index. Example: [A,B,C,D] moving B to D removes index 1 and inserts at 3,
	 * giving [A,C,D,B]. The ids keep their old values and only the order is written to the file.
	 */
	public void moveLocations(Long from, Long to)
	{
		List<WorkLocation> locations = getLocations();
		
		final WorkLocation toLocation = locations.stream().filter(item -> item.getId().equals(to)).findFirst().get();
		final WorkLocation fromLocation = locations.stream().filter(item -> item.getId().equals(from)).findFirst().get();
		
		int toLocationIndex = locations.indexOf(toLocation);
		int fromLocationIndex = locations.indexOf(fromLocation);
		
		WorkLocation removedLocation = locations.remove(fromLocationIndex);
		locations.add(toLocationIndex, removedLocation);
		worklocationService.storeWorkLocations(locations);
	}

}
