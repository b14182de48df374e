/*
 * Collects runtime facts once at startup: host name, application name, port, an instance id and
 * whether the process was launched from a packaged jar. It then publishes the bean into
 * CssEnvInfoHolder so code outside Spring injection can read them. The @Value fields are injected
 * before afterPropertiesSet runs, which is why the instance id can be built there.
 */
package com.zaldavan.springframework.core.boot;

import com.zaldavan.springframework.utils.CssSystemUtils;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.CodeSource;
import java.security.ProtectionDomain;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.loader.JarLauncher;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * @ClassName: CssEnvInfo 
 * @Description: 提供运行环境信息
 *
 */
@Component(CssEnvInfo.NAME)
public class CssEnvInfo implements InitializingBean {
    public static final String NAME = "cssEnvInfo";
    
	private ApplicationContext context;
	
	private boolean runInJar;
	
	private String jarPath;
	
	private String hostname;

	@Value("${spring.application.name}")
	private String applicationName;
    @Value("${server.port}")
    private int port;
    private String instanceId;
    
	public CssEnvInfo(ApplicationContext context) {
		this.context = context;
	}

	/* (non-Javadoc)
	 * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		hostname = CssSystemUtils.getHostname();
	    
		instanceId = applicationName + ":" + CssSystemUtils.getLocalIp() + ":" + port;
		
		File rootJarFile = getRootJarFile();
		if(rootJarFile != null) {
			runInJar = true;
			// Backslashes become forward slashes, so C:\apps\x.jar is kept as C:/apps/x.jar; when
			// no jar is found runInJar stays false and jarPath stays null.
			jarPath = rootJarFile.getCanonicalPath().replace("\\", "/");
		}
		
		// Publishing happens last, so readers of the holder only see this instance after every
		// field above is set.
		CssEnvInfoHolder.set(this);
	}

	private static File getRootJarFile() throws URISyntaxException {
		boolean runInJarLauncher = false;
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		for (int i = 0; i < stackTrace.length; i++) {
			StackTraceElement stack = stackTrace[i];
			// Detection relies on a main frame of a class ending in JarLauncher on the current
			// thread's stack; started any other way, the method returns null.
			if(stack.getMethodName().equals("main") && stack.getClassName().endsWith("JarLauncher")) {
				runInJarLauncher = true;
				break;
			}
		}
		if(runInJarLauncher) {
			ProtectionDomain protectionDomain = JarLauncher.class.getProtectionDomain();
			CodeSource codeSource = protectionDomain.getCodeSource();
			URI location = (codeSource == null ? null : codeSource.getLocation().toURI());
			String path = (location == null ? null : location.getSchemeSpecificPart());
			File root = new File(path);
			// A directory location means classes came from an unpacked folder rather than an
			// archive, which is not treated as running in a jar.
			return (root.isDirectory() ? null : root);
		}
		return null;
	}

	/**
	 * @Title: getContext 
	 * @Description: 获取Spring的ApplicationContext
	 * @return ApplicationContext
	 */
	public ApplicationContext getContext() {
		return context;
	}

	/**
	 * @Title: isRunInJar
	 * @Description: 返回应用是否运行在jar容器中
	 * @return boolean
	 */
	public boolean isRunInJar() {
		return runInJar;
	}

	/**
	 * @Title: getJarPath 
	 * @Description: 如果runInJar为true，返回jar包路径全名字符串，否则返回null
	 * @return String
	 */
	public String getJarPath() {
		return jarPath;
	}
	
	public String getHostname() {
		return hostname;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public int getPort() {
		return port;
	}

}
