/*
 * Writes a result's raw metadata record to a file under the configured root directory, in a
 * subfolder per result type and per source, and deletes such files again. The file name is the
 * OpenAIRE id with every '/' turned into '*', plus '.json' for records collected from OpenAIRE.
 * exportMetadataFileForResult returns the path below the root, and deleteRecordFile rebuilds the
 * folder from type and source. Every name joined into a path must first pass a check that allows
 * only one path element.
 */
package eu.bratavex.claims.service;

import eu.bratavex.claims.model.Result;
import eu.bratavex.claims.utils.ClaimUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class HandleRecordFileService {

    /**
     * Concatenated directly before the type, so it must end with a separator for the folders to
     * nest under it.
     */
    @Value("${services.claims.results.pathToSaveRecord}")
    String pathToSaveRecord;
    private static final Logger logger = LogManager.getLogger(ClaimService.class);

    /**
     * Rejects null, empty, '.', '..' and anything holding '/' or '\', so joining the name keeps it
     * one level inside the parent folder.
     */
    private static boolean isSinglePathElement(String name) {
        return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && !name.contains("/") && !name.contains("\\");
    }

    private Boolean createFile(String path, String fileName, String recordToExport) {
        if (!isSinglePathElement(fileName)) {
            logger.warn("Invalid file name: " + fileName);
            return false;
        }
        Path pathSave = Paths.get(path, fileName);
        Path pathToFile = Paths.get(path);
        try{
            if (!Files.exists(pathToFile)){
                Files.createDirectories(pathToFile);
            }
            // Existing files are never overwritten. CREATE_NEW also fails if the file appears
            // between the check and the write, which lands in the catch block and returns false.
            if(!Files.exists(pathSave)){
                Files.writeString(pathSave, recordToExport, StandardOpenOption.CREATE_NEW);
                logger.debug("Save File: "+path+"/"+fileName);
            }else {
                logger.warn("File exists: "+path+" "+fileName);
                return false;
            }
        }catch (IOException e){
            logger.error("fail to save ",e);
            return false;
        }
        return true;
    }

    /**
     * Returns null when the id or record is missing, the type is not a single path element, or the
     * file could not be written. The source must be non-null, since equals is called on it.
     */
    public String exportMetadataFileForResult(Result result){
        String path = null;
        if (result.getOpenaireId()!=null && result.getMetadataRecord()!= null){
            if (!isSinglePathElement(String.valueOf(result.getResultType()))) {
                logger.warn("Invalid result type: " + result.getResultType());
                return null;
            }
            path = createExportPath(result.getResultType(), result.getCollectedFrom());
            Boolean saved = createFile(path, result.getOpenaireId().replace("/","*") + (result.getCollectedFrom().equals(ClaimUtils.COLLECTED_FROM_OPENAIRE) ? ".json": ""), result.getMetadataRecord());
            if (saved)
                path = getFullExportPath(result.getResultType(),result.getCollectedFrom(),result.getOpenaireId()).split(pathToSaveRecord)[1];
            else
                path = null;
        }
        return path;
    }

    private String createExportPath(String type, String collectedFrom) {

        // Any source other than the three named constants, including OpenAIRE, maps to the
        // 'openaire' folder.
        String datasource = "openaire";
        if(collectedFrom.equals(ClaimUtils.COLLECTED_FROM_ORCID))
            datasource = "orcid";
        else if(collectedFrom.equals(ClaimUtils.COLLECTED_FROM_CROSSREF))
            datasource = "crossref";
        else if(collectedFrom.equals(ClaimUtils.COLLECTED_FROM_DATACITE))
            datasource = "datacite";
        return pathToSaveRecord + type + "/" + datasource;
    }

    private String getFullExportPath(String type, String collectedFrom, String openaireId) {
        return createExportPath(type, collectedFrom) + "/" + openaireId.replace("/","*") + (collectedFrom.equals(ClaimUtils.COLLECTED_FROM_OPENAIRE) ? ".json": "");
    }

    public Boolean deleteRecordFile(String type, String source, String recordFileName) {
        // Checked first because createExportPath calls equals on the source.
        if (source == null) {
            logger.warn("couldn't recreate path for " + type + " with " + recordFileName);
            return false;
        }
        if (!isSinglePathElement(String.valueOf(type)) || !isSinglePathElement(recordFileName)) {
            logger.warn("Invalid path for " + type + " with " + recordFileName);
            return false;
        }
        String path = createExportPath(type, source);
        File file = new File(path + "/" + recordFileName);
        if (file.delete()) {
            logger.info("Delete file: " + path + "/" + recordFileName);
            return true;
        } else {
            logger.error("Delete operation is failed for file " + pathToSaveRecord + path + "/" + recordFileName);
            return false;
        }
    }



}
