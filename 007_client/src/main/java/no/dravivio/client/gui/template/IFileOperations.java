package no.dravivio.client.gui.template;

import java.io.IOException;

/**
 * Reading and writing the document of a window from and to a file (Open, Save and Save As
 * actions).
 */
public interface IFileOperations {

    void open(String location) throws IOException;

    void save(String location) throws IOException;
}
