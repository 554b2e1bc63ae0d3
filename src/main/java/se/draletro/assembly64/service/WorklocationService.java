/*
 * Keeps the list of installation locations in memory, loaded from a JSON file through PathService,
 * and writes the whole list back after each change. After loading and after each change here, ids
 * are reset to list positions 0..n-1, and the first entry is the primary installation.
 * getWorkLocations returns the cached list itself, so callers that mutate it change the shared
 * state.
 */
package se.draletro.assembly64.service;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.draletro.assembly64.model.WorkLocation;
import se.draletro.assembly64.model.exception.Assembly64Exception;
import se.draletro.assembly64.model.exception.ErrorCode;

public class WorklocationService
{
	private static Logger LOGGER = LoggerFactory.getLogger(WorklocationService.class); 

	private static WorklocationService instance = new WorklocationService();
	private List<WorkLocation> workLocations;
	private JsonPersistService jsonPersistService = JsonPersistService.getInstance();
	private PathService pathService = PathService.getInstance();

	
	public static WorklocationService getInstance()
	{
		return instance;
	}
	
	private WorklocationService()
	{
		// Loading at construction means a missing file is bootstrapped as soon as the singleton is
		// created.
		this.workLocations = getWorkLocations();
	}
	
	public boolean isLocationSelectedAndExisting()
	{
		return this.workLocations.stream().filter(item -> item.asFile().exists()).count() > 0;
	}
	
	public WorkLocation getPrimaryInstallation()
	{
		return getLocation(getPrimaryInstallationId());
	}
	
	public Long getPrimaryInstallationId()
	{
		// The first list entry is the primary; an empty list throws IndexOutOfBoundsException.
		return this.workLocations.get(0).getId();
	}
	
	public WorkLocation getLocation(Long id)
	{
		// Throws NoSuchElementException when no location has the id.
		return this.workLocations.stream().filter(item -> item.getId().equals(id)).findFirst().get();
	}
	
	// ------------------------

	public void storeWorkLocations(List<WorkLocation> workLocations)
	{
		try
		{
			jsonPersistService.store(workLocations, pathService.getWorkLocationsFile());
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}
	
	public List<WorkLocation> getWorkLocations() throws RuntimeException
	{
		return getWorkLocations(false);
	}
	
	/**
	 * Synchronized so concurrent first loads build a single list; forceUpdate rereads the file
	 * even when a list is already cached.
	 */
	public synchronized List<WorkLocation> getWorkLocations(boolean forceUpdate) throws RuntimeException
	{
		if (workLocations != null && !forceUpdate)
		{
			return workLocations;
		}
		
		try
		{
			File workLocationsFile = pathService.getWorkLocationsFile();
			
			if (workLocationsFile.exists())
			{
				try
				{
					workLocations = readLocations(workLocationsFile);
					return workLocations;
				}
				finally
				{
					LOGGER.info("Reading new locationsfile");
				}
				
			}
			LOGGER.info("Bootstrapping locations");
			this.workLocations = new ArrayList<>();
			// Writing the empty list means the file exists on the next start and this branch is
			// not taken again.
			storeWorkLocations(workLocations);
			return workLocations;
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}	
	}
	
	public void move(Long from, Long to)
	{
        // from and to are positions, which match ids after tagging. Example: [A,B,C] with
        // move(0,2) becomes [B,C,A], retagged 0, 1, 2.
        workLocations.add(to.intValue(), workLocations.remove(from.intValue()));
        tagWorkLocations(workLocations);
        storeWorkLocations(this.workLocations);
	}
	
	
	// ---------------------------

	private static void tagWorkLocations(List<WorkLocation> locations)
	{
		for(long i = 0; i < locations.size(); i++)
		{
			locations.get((int)i).setId(i);
		}
	}
	
	private static List<WorkLocation> readLocations(File file)
	{
		try
		{
			// A collection type of WorkLocation makes Jackson build typed elements in a mutable
			// ArrayList rather than maps.
			List<WorkLocation> locations = JsonPersistService.getInstance().getObjectMapper().readValue(FileUtils.readFileToString(file), JsonPersistService.getInstance().getObjectMapper().getTypeFactory().constructCollectionLikeType(ArrayList.class, WorkLocation.class));
			tagWorkLocations(locations); 
			return locations;
		}
		catch(Exception e)
		{
			throw new Assembly64Exception(ErrorCode.RUNTIME_ERROR, e);
		}
	}

	public WorkLocation getWorkLocation(Long id)
	{
		return this.workLocations.stream().filter(item -> item.getId().equals(id)).findFirst().get();
	}
	
	public void setWorkLocation(WorkLocation workLocation)
	{
		List<WorkLocation> workLocations = getWorkLocations();
		
		// No more than 8 locations: a new one is rejected once 8 already exist.
		if (workLocation.isNewArchive() && workLocations.size() >= 8)
		{
			throw new Assembly64Exception(ErrorCode.MAX_INSTALLATIONS_REACHED);
		}
		
		if (workLocation.isNewArchive())
		{
			workLocations.add(workLocation);
		}
		else
		{
			// An edited location replaces the old entry at the same position, so the order is
			// kept.
			final int position = workLocations.indexOf(getWorkLocation(workLocation.getId()));
			workLocations.remove(position);
			workLocations.add(position, workLocation);
		}
		tagWorkLocations(workLocations);
		storeWorkLocations(workLocations);
	}
	
	public void removeWorkLocation(Long id)
	{
		List<WorkLocation> locations = getWorkLocations();
		
		// Retagging after the removal shifts later ids down: removing id 1 from ids 0, 1, 2 turns
		// the old id 2 into 1.
		locations.removeIf(item -> item.getId().equals(id));
		tagWorkLocations(locations);
		storeWorkLocations(locations);
	}
}
