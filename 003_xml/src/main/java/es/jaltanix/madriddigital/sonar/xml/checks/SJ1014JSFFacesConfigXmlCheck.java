/*
 * Checks each file named faces-config.xml by hashing its bytes with MD5 and comparing the hash
 * against the allowed hashes read from the scanner configuration. scanFile first stores the sensor
 * context in a field, because the hash lookup reads its configuration from there. If the file's
 * hash is in the allowed list, nothing is reported; if it is not, one issue is raised on the whole
 * file. If the file cannot be read, it is skipped.
 */
package es.jaltanix.madriddigital.sonar.xml.checks;

import es.jaltanix.madriddigital.sonar.xml.XmlPluginProperties;
import es.jaltanix.madriddigital.sonar.xml.XmlRule;
import es.jaltanix.madriddigital.sonar.xml.XmlSensor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.api.batch.sensor.SensorContext;
import org.w3c.dom.Document;

public class SJ1014JSFFacesConfigXmlCheck extends XmlRule {

	private static final Logger LOGGER = LoggerFactory.getLogger(SJ1014JSFFacesConfigXmlCheck.class);

	/**
	 * Overwritten on every scanFile call, and read by getMd5ForAtlasVersion, so that method only
	 * works after scanFile has set it.
	 */
	private SensorContext context;

	@Override
	public void scanFile(SensorContext context, InputFile inputFile, Document document) {
		this.context = context;

		// Only the bare file name is compared, so a faces-config.xml in any directory is checked.
		if ("faces-config.xml".equals(inputFile.filename())) {
			LOGGER.debug("SJ1014: faces-config.xml found in {}", inputFile.file().getPath());
			// Yields null if the file cannot be read; the error is already logged and the file is
			// left unchecked.
			String md5 = getMd5(inputFile.file());
			if (md5 == null) {
				return;
			}
			List<String> md5List = getMd5ForAtlasVersion();
			LOGGER.debug("SJ1014: component: {}", inputFile.key());

			// getMd5 already returns upper case and the allowed hashes are upper-cased as they are
			// read, so the match ignores hex letter case.
			if (md5List.contains(md5.toUpperCase())) {
				LOGGER.debug("SJ1014: MD5 verification OK. faces-config.xml was not modified");
			} else {
				LOGGER.debug("SJ1014: MD5 verification failed! faces-config.xml was modified!");
				// No node is passed, so the issue is attached to the file rather than to a line.
				XmlSensor.createIssueOnFile(context, inputFile, "SJ1014",
						"SJ1014: El fichero faces-config.xml no se puede modificar. su MD5 hash no coincide con el del arquetipo");
			}
		}
	}

	/**
	 * Genera el MD5 del fichero recibido como parámetro
	 */
	protected String getMd5(File f) {
		try (InputStream is = new FileInputStream(f);) {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			int read = 0;
			String output = "";
			while ((read = is.read(buffer)) > 0) {
				digest.update(buffer, 0, read);
			}
			byte[] md5sum = digest.digest();
			// Signum 1 makes the digest read as a positive number. toString(16) drops leading zero
			// digits: a digest whose first byte is 0x00 and second is 0x1F gives a 30-character
			// string, and the loop below pads it back to 32.
			BigInteger bigInt = new BigInteger(1, md5sum);
			output = bigInt.toString(16);
			while (output.length() < 32) {
				output = "0" + output;
			}
			LOGGER.debug("SJ1014: faces-config.xml MD5: {}", output.toUpperCase());
			return output.toUpperCase();
		} catch (IOException | NoSuchAlgorithmException e) {
			LOGGER.error("SJ1014: unable to process file for MD5", e);
		}
		return null;
	}

	/**
	 * Builds one flat list of allowed hashes from every configured settings id. The atlas version
	 * is read only for logging, so hashes from all ids are accepted alike. An id whose hash key is
	 * missing adds nothing, and if no hashes are configured at all, every faces-config.xml is
	 * reported.
	 */
	private List<String> getMd5ForAtlasVersion() {
		LOGGER.debug("SJ1014: hash settings:");
		List<String> md5 = new ArrayList<>();

		for (String id : context.config().getStringArray(XmlPluginProperties.SJ1014_FACECONFIGXML_SETTINGS)) {
			LOGGER.debug("SJ1014: {}", id);
			String atlasVersion = context.config().get(XmlPluginProperties.SJ1014_FACECONFIGXML_SETTINGS + "." + id + "."
					+ XmlPluginProperties.SJ1014_FACECONFIGXML_ATLAS_VERSION).orElse("");
			String md5List = context.config()
					.get(XmlPluginProperties.SJ1014_FACECONFIGXML_SETTINGS + "." + id + "."
							+ XmlPluginProperties.SJ1014_FACECONFIGXML_MD5)
					.orElse("");

			LOGGER.debug("SJ1014: allowed atlas version: {}", atlasVersion);
			LOGGER.debug("SJ1014: allowed md5 list:      {}", md5List);

			// Splits on commas, then trims and upper-cases each token, so " abc , Def" yields
			// "ABC" and "DEF". Empty tokens are skipped and duplicates are kept.
			StringTokenizer md5ParamTokenizer = new StringTokenizer(md5List, ",");
			while (md5ParamTokenizer.hasMoreTokens()) {
				md5.add(md5ParamTokenizer.nextToken().trim().toUpperCase());
			}
		}
		return md5;
	}
}
