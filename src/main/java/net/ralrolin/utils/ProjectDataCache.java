package net.ralrolin.utils;

import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Cachable ProjectData objects.
 */
public class ProjectDataCache {
    private static final Logger LOGGER = Logger.getLogger(ProjectDataCache.class);
    private HashMap<String, ProjectData> _projectDataCache;
    private long _projectInfoRequests;
    private long _projectInfoCacheHits;

    /**
     * Create a new ProjectDataCache.
     */
    public ProjectDataCache() {
        reset();
    }

    /**
     * Reset the cache.
     */
    public void reset() {
        _projectDataCache = new HashMap<String, ProjectData>();
        _projectInfoRequests = 0;
        _projectInfoCacheHits = 0;
    }

    /**
     * Add ProjectData to the cache.
     * 
     * @param projectData ProjectData
     */
    public void add(ProjectData projectData) {

        // Trim any trailing slash from filesUri
        String filesURI = projectData.getFilesUri();
        // Only one trailing slash is removed. Keys match the prefixes lookup produces, and those
        // never end in '/'.
        if (filesURI.endsWith("/")) {
            filesURI = filesURI.substring(0, filesURI.length() - 1);
        }

        // Now add the ProjectData
        synchronized (_projectDataCache) {
            _projectDataCache.put(filesURI, projectData);
        }
    }

    /**
     * Attempt to find the ProjectData for a given fileURI.
     * 
     * @param fileURI URI of a file
     * @return ProjectData or null if it isn't found
     */
    public ProjectData lookup(String fileURI) {
        ProjectData projectData = null;
        synchronized (_projectDataCache) {
            _projectInfoRequests++;
            // Logs request and hit counts every 1000 lookups.
            if ((_projectInfoRequests % 1000) == 0) {
                LOGGER.info("Project info requests = " + _projectInfoRequests + " with "
                        + _projectInfoCacheHits + " cache hits");
            }
            String rootURI = fileURI;
            // Walks up the path, so "a/b/c.java" tries "a/b/c.java", then "a/b", then "a". The
            // longest registered prefix wins, and null is returned if none matches.
            while (true) {
                if (_projectDataCache.containsKey(rootURI)) {
                    projectData = _projectDataCache.get(rootURI);
                    _projectInfoCacheHits++;
                    break;
                }

                // Lop off the last bit of our rootURI until we reach the
                // domain.
                int lastSlash = rootURI.lastIndexOf('/');
                if (lastSlash == -1) {
                    break;
                }
                rootURI = rootURI.substring(0, lastSlash);
            }
        }
        return projectData;
    }
}
