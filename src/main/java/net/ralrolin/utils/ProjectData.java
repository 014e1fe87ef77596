package net.ralrolin.utils;

/**
 * Data about a project, found in a ProjectDataCache by the URI under which its files lie.
 */
public class ProjectData {
    private String _filesUri;

    /**
     * @param filesUri URI that the project's files lie under
     */
    public ProjectData(String filesUri) {
        _filesUri = filesUri;
    }

    public String getFilesUri() {
        return _filesUri;
    }
}
