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
		String epsPath = propertyService.getSystemPropertyValue(EAI_PATH);
		if (epsPath == null) {
			epsPath = "";
		}
		return epsPath;
	}

	public File getInboundPath() {
		String epsLocal = getEAIPath() + '/' + INBOUND;
		File eaiDir = new File(epsLocal);
		if (!eaiDir.exists()) {
			eaiDir.mkdirs();
		}
		return eaiDir;
	}

	public File getOutboundPath() {
		String epsLocal = getEAIPath() + '/' + OUTBOUND;
		File eaiDir = new File(epsLocal);
		if (!eaiDir.exists()) {
			eaiDir.mkdirs();
		}
		return eaiDir;
	}

	public File getInboundArchivePath() {
		String epsLocal = getEAIPath() + '/' + ARCHIVE + '/' + INBOUND;
		File eaiDir = new File(epsLocal);
		if (!eaiDir.exists()) {
			eaiDir.mkdirs();
		}
		return eaiDir;
	}

	public File getInboundErrorPath() {
		String epsLocal = getEAIPath() + '/' + ERROR + '/' + INBOUND;
		File eaiDir = new File(epsLocal);
		if (!eaiDir.exists()) {
			eaiDir.mkdirs();
		}
		return eaiDir;
	}

	public File getOutboundArchivePath() {
		String epsLocal = getEAIPath() + '/' + ARCHIVE + '/' + OUTBOUND;
		File eaiDir = new File(epsLocal);
		if (!eaiDir.exists()) {
			eaiDir.mkdirs();
		}
		return eaiDir;
	}

	public void markFileProcessed(File src, boolean processResult) {
		if (!src.exists()) {
			return;
		}
		File dir = processResult ? getInboundArchivePath() : getInboundErrorPath();
		FileUtil.copyFile(src, new File(dir, src.getName()));
		src.delete();
	}
}
