/*
 * Compresses the incoming file into gzip format in a new temporary file and delivers that file as
 * a new file object. The pass-through rule gives the output the input's metadata at design time.
 * At run time doWork creates the temporary file, streams the input through a GZIPOutputStream and
 * wraps the result. A failure in either step raises an operator error that names the file's
 * location.
 */
package com.elnoza.operator.io;

import com.elnoza.license.ProductInformation;
import com.elnoza.operator.LicensedOperator;
import com.rapidminer.extension.PluginInitJackhammerExtension;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.nio.file.FileObject;
import com.rapidminer.operator.nio.file.SimpleFileObject;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.tools.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Compresses given file object into gzip format
 */

public class WriteGZIPFileOperator extends LicensedOperator {
    private static final String TEMP_FILE_PREFIX = "rm_fileobject_";
    private static final String TEMP_FILE_SUFFIX = ".temp";

    private InputPort fileInputPort = getInputPorts().createPort("file object in", FileObject.class);
    private OutputPort gzipFileOutputPort = getOutputPorts().createPort("gzip file object out");

    public WriteGZIPFileOperator(OperatorDescription description) {
        super(description);
        getTransformer().addPassThroughRule(fileInputPort, gzipFileOutputPort);
    }

    @Override
    public void doWork(boolean isLicensed) throws OperatorException {
        FileObject fileObject = fileInputPort.getData(FileObject.class);
        File temporaryFile;
        try {
            // The file is created in java.io.tmpdir, with a generated name between the prefix and
            // the suffix.
            temporaryFile = File.createTempFile(TEMP_FILE_PREFIX, TEMP_FILE_SUFFIX);
        } catch (IOException e) {
            throw new OperatorException("303", e, "File in " + System.getProperty("java.io.tmpdir"), e.getMessage());
        }
        // It is marked for deletion when the JVM exits, so the delivered file stays readable until
        // then.
        temporaryFile.deleteOnExit();
        try (GZIPOutputStream gzip = new GZIPOutputStream(new FileOutputStream(temporaryFile))) {
            Tools.copyStreamSynchronously(fileObject.openStream(), gzip, true);
            // finish writes the gzip trailer, without which the output can't be decompressed.
            gzip.finish();
            gzip.flush();
        } catch (IOException e) {
            throw new OperatorException("303", e, temporaryFile, e.getMessage());
        }

        gzipFileOutputPort.deliver(new SimpleFileObject(temporaryFile));
    }

    @Override
    public ProductInformation getProductInformation() {
        return PluginInitJackhammerExtension.PRODUCT_INFORMATION;
    }

}
