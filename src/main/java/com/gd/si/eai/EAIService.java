/*
 * Resolves the local EAI folder tree rooted at the eai.path system property, creating folders as
 * needed. It also moves processed inbound files into archive or error folders.
 */
package com.gd.si.eai;

import com.gd.magic.MagicFactory;
import com.gd.magic.Service;
import com.gd.magic.property.PropertyService;
import com.gd.magic.util.FileUtil;

import java.io.File;

public class EAIService implements Service {

	static final String INBOUND = "inbound";

	static final String OUTBOUND = "outbound";

	static final String ARCHIVE = "archive";

	static final String ERROR = "error";

	public static final String EAI_PATH = "eai.path";

	PropertyService propertyService = MagicFactory.getService(PropertyService.class);

	public EAIService() {
		super();
	}

	public String getEAIPath() {
		String eaiPath = propertyService.getSystemPropertyValue(EAI_PATH);
		if (eaiPath == null) {
			// An unset property becomes the empty string, so the folders resolve to "/inbound",
			// "/archive/outbound" and the like.
			eaiPath = "";
		}
		return eaiPath;
	}

	public File getInboundPath() {
		// For example, eai.path "/data/eai" gives "/data/eai/inbound". Each getter creates its
		// folder with mkdirs when it is absent.
		String eaiLocal = getEAIPath() + '/' + INBOUND;
		File eaiDir = new File(eaiLocal);
		if (!eaiDir.exists()) {
			eaiDir.mkdirs();
		}
		return eaiDir;
	}

	public File getOutboundPath() {
		String eaiLocal = getEAIPath() + '/' + OUTBOUND;
		File eaiDir = new File(eaiLocal);
		if (!eaiDir.exists()) {
			eaiDir.mkdirs();
		}
		return eaiDir;
	}

	public File getInboundArchivePath() {
		String eaiLocal = getEAIPath() + '/' + ARCHIVE + '/' + INBOUND;
		File eaiDir = new File(eaiLocal);
		if (!eaiDir.exists()) {
			eaiDir.mkdirs();
		}
		return eaiDir;
	}

	public File getInboundErrorPath() {
		String eaiLocal = getEAIPath() + '/' + ERROR + '/' + INBOUND;
		File eaiDir = new File(eaiLocal);
		if (!eaiDir.exists()) {
			eaiDir.mkdirs();
		}
		return eaiDir;
	}

	public File getOutboundArchivePath() {
		String eaiLocal = getEAIPath() + '/' + ARCHIVE + '/' + OUTBOUND;
		File eaiDir = new File(eaiLocal);
		if (!eaiDir.exists()) {
			eaiDir.mkdirs();
		}
		return eaiDir;
	}

	/**
	 * A missing source is ignored. Otherwise it is copied under the same name into archive/inbound
	 * on success or error/inbound on failure, then removed.
	 */
	public void markFileProcessed(File src, boolean processResult) {
		if (!src.exists()) {
			return;
		}
		File dir = processResult ? getInboundArchivePath() : getInboundErrorPath();
		FileUtil.copyFile(src, new File(dir, src.getName()));
		src.delete();
	}
}
