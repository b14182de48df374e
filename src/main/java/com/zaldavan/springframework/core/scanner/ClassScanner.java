/*
 * Finds classes whose jar and class names pass the configured regexes, loads them without
 * initializing them, and passes each class to every processor registered for one of its
 * annotations. The constructor indexes the processors by annotation type. doScan then takes the
 * jar path or the exploded path, based on CssEnvInfo. Both paths first collect class names and
 * only then load them through parseAndRegisterService. In jar mode, a matched jar that holds jars
 * under META-INF/lib is also unpacked to a temp directory. That directory is scanned afterwards
 * with its own class loader.
 */
package com.zaldavan.springframework.core.scanner;

import com.zaldavan.springframework.core.boot.CssEnvInfo;
import com.zaldavan.springframework.core.common.CssLogger;
import com.zaldavan.springframework.core.common.CssTwoPartyClassLoader;
import com.zaldavan.springframework.utils.CssFileUtils;
import com.zaldavan.springframework.utils.CssIOUtils;
import com.zaldavan.springframework.utils.CssSystemUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.springframework.boot.loader.archive.Archive;
import org.springframework.boot.loader.archive.JarFileArchive;

/**
 * 在以下两种场景下都可以使用
 *  1) 运行在spring boot jar 包中, 即以 java -jar 方式运行
 *     这时CssEnvInfo.isRunInJar() 是true
 *     扫描 BOOT-INF/classes 目录以及 BOOT-INF/lib 下匹配过滤器的jar包,
 *     若jar包的 META-INF/lib 下还存放了依赖jar, 则解压后使用专用类加载器扫描
 *
 *     maindir
 *      +-META-INF
 *      |--BOOT-INF
 *          +--classes
 *          +--lib
 *      |--org
 *          +--springframework
 *              +--boot
 *                  +--loader
 *
 *  2) 开发时以"exploded"模式运行, 或以单元测试模式运行
 *     这时CssEnvInfo.isRunInJar() == false
 *     扫描classpath中的目录及匹配过滤器的jar包
 *
 * jar包与class的过滤规则由 css.scanner.jar-pattern 与 css.scanner.class-pattern 配置
 *
 * ClassScanner 在调用 doScan()方法后会扫描所有class, 通过对给定处理器集合的查询
 * 将带有处理器所关注注解的类, 交由对应的处理器processor去处理
 */
public class ClassScanner {
    // region Field

    private static final CssLogger log = CssLogger.getLogger(ClassScanner.class);

    private final ScanFilter filter;
    private final CssEnvInfo info;
    /**
     * Maps each annotation type to the processors that declared it. It is null when no processors
     * were given, which makes doScan return at once.
     */
    private final Map<Class<? extends Annotation>, List<ICssClassProcessor>> annotationProcessors;

    // endregion

    public ClassScanner(String jarRegex, String classRegex, CssEnvInfo info, List<ICssClassProcessor> processors) {
        this.filter = new ScanFilter(jarRegex, classRegex);
        this.info = info;
        if (processors != null && processors.size() > 0) {
            annotationProcessors = new HashMap<>();
            processors.forEach(p -> {
                List<Class<? extends Annotation>> annotations = p.getAnnotations();
                annotations.forEach(annotation -> {
                    // A processor that lists the same annotation twice is added twice to that
                    // list. The duplicate disappears later in the HashSet built by getProcessors.
                    annotationProcessors.putIfAbsent(annotation, new ArrayList<>());
                    annotationProcessors.get(annotation).add(p);
                });
            });
        } else {
            annotationProcessors = null;
        }
    }

    // region Method

    public void doScan() throws Exception {
        // The map can also be empty when every processor returns an empty annotation list.
        if (annotationProcessors == null || annotationProcessors.isEmpty()) {
            return;
        }
        if (info.isRunInJar()) { // 在jar包模式下运行
            scanAtJarArchiveModel();
        } else { // 在组件测试模式下运行, 即开发模式
            scanAtExplodedArchiveModel();
        }
    }

    private void scanAtJarArchiveModel() throws Exception {
        JarFileArchive rootJarArchive = new CssJarFileArchive(new File(info.getJarPath()));
        final String BOOT_INF_CLASSES = "BOOT-INF/classes/";
        final String BOOT_INF_LIB = "BOOT-INF/lib/";
        // Keeps the BOOT-INF/classes/ directory entry, plus each BOOT-INF/lib jar whose bare file
        // name matches the jar pattern. For example, "BOOT-INF/lib/css-core.jar" is tested as
        // "css-core.jar".
        List<Archive> bootArchives = rootJarArchive.getNestedArchives(entry -> {
            if (entry.isDirectory()) {
                // Directory entry names end with "/", so the constant includes the trailing slash.
                return entry.getName().equals(BOOT_INF_CLASSES);
            } else {
                String name = entry.getName();
                if(name.startsWith(BOOT_INF_LIB) && name.endsWith(".jar")) {
                    String jarName = name.substring(BOOT_INF_LIB.length());
                    return filter.isMatchedJar(jarName);
                }
            }
            return false;
        });
        // 收集所有的类节点名称
        LinkedList<String> matchedClassNames = new LinkedList<>();
        LinkedList<String> jarInMetaInfLibUnzipDirs = new LinkedList<>();
        for (Archive bootArchive : bootArchives) {
            JarFileArchive jfa = (JarFileArchive) bootArchive;
            String path = bootArchive.getUrl().getPath(); // 形如 /app.jar!/BOOT-INF/lib/xxx.jar!/
            // The URL path suffix tells the classes directory archive apart from the nested lib
            // jars.
            if (path.endsWith("classes!/")) { // 项目BOOT-INF/classes目录
                Iterator<Archive.Entry> it = jfa.iterator();
                while (it.hasNext()) {
                    Archive.Entry entry = it.next();
                    if (entry.isDirectory()) {
                        continue;
                    }
                    String className = getClassNameByClassEntryName(entry.getName());
                    if ( className != null && filter.isMatchedClass(className)) {
                        matchedClassNames.add(className);
                    }
                }
            } else if (path.endsWith(".jar!/")) {
                URL url = jfa.getUrl();
                // Opens the nested jar through a JarURLConnection to get a JarFile that
                // findClassInJar can enumerate.
                JarURLConnection conn = (JarURLConnection) url.openConnection();
                JarFile jarFile = conn.getJarFile();

                // findClassInJar tests the jar pattern again, this time against the JarFile's full
                // name. Because matching uses find(), an unanchored pattern that matched the bare
                // name also matches inside the longer path.
                findClassInJar(jarFile, matchedClassNames, jarInMetaInfLibUnzipDirs);
            }
        }
        // Classes from BOOT-INF/classes and the lib jars are loaded with this class's loader
        // first. The unpacked META-INF/lib directories come afterwards, each with a child loader
        // whose parent is this loader.
        ClassLoader classLoader = getClass().getClassLoader();
        parseAndRegisterService(matchedClassNames, classLoader);
        scanJarInMetaInfLibUnzipDirs(jarInMetaInfLibUnzipDirs, classLoader);
    }

    private void scanAtExplodedArchiveModel() throws Exception {
        // Classpath entries that are neither directories nor .jar files are skipped.
        String[] paths = CssSystemUtils.getClassPath().split(File.pathSeparator);
        LinkedList<String> matchedClassNames = new LinkedList<>();
        LinkedList<String> jarInMetaInfLibUnzipDirs = new LinkedList<>();
        for (String path : paths) {
            File file = new File(path);
            if (file.isDirectory()) {
                // The classpath root is passed as base so that each file path, cut after it,
                // becomes a package-relative name.
                findClassInDir(file.getAbsolutePath(), file, matchedClassNames);
            } else if (file.getName().endsWith(".jar")) {
                try (JarFile jarFile = new JarFile(file)) {
                    findClassInJar(jarFile, matchedClassNames, jarInMetaInfLibUnzipDirs);
                }
            }
        }
        ClassLoader classLoader = getClass().getClassLoader();
        parseAndRegisterService(matchedClassNames, classLoader);
    }

    /**
     * @param base 最主要的作用就是用文件的绝对路径长度剪切掉base前缀
     * @param current
     * @param matchedClassNames
     */
    private void findClassInDir(String base, File current, List<String> matchedClassNames) {
        if (current.isDirectory()) {
            for (File file : current.listFiles()) {
                findClassInDir(base, file, matchedClassNames);
            }
        } else if (current.getName().endsWith(".class")) { // 只处理class文件, 忽略其它类型
            // Example: with base "/w/classes", the file "/w/classes/com/a/B.class" becomes
            // "com/a/B.class", which getClassNameByClassEntryName turns into "com.a.B".
            String name = current.getAbsolutePath().substring(base.length() + 1); // 去掉base前缀及其后的分隔符
            String className = getClassNameByClassEntryName(name);
            if (className != null && filter.isMatchedClass(className)) {
                matchedClassNames.add(className);
            }
        }
    }

    /**
     * 查找 jar 包中的class列表, 同时对于 META-INF/lib 下存放了jar包的jar包, 会解压该jar包
     * 以期望这些内嵌jar包中也可能有注解匹配, 这部分解压目录会返回到参数中
     *
     * @param jarInnerMetaInfLibUnzipDirs 用于返回解压目录, 为null时不解压
     */
    private void findClassInJar(JarFile jarFile, List<String> matchedClassNames, List<String> jarInnerMetaInfLibUnzipDirs) throws Exception {
        if (!filter.isMatchedJar(jarFile.getName())) {
            return;
        }

        Enumeration<JarEntry> entries = jarFile.entries();
        // The flag only records that at least one nested jar exists. Once it is set, later
        // META-INF/lib jars fall through to getClassNameByClassEntryName, which returns null for
        // them because they don't end in .class.
        boolean hasJarMetaInfLibJars = false;
        while (entries.hasMoreElements()) {
            JarEntry entry = entries.nextElement();
            if (entry.isDirectory()) {
                continue;
            }
            String name = entry.getName();
            if (!hasJarMetaInfLibJars && name.startsWith("META-INF/lib") && name.endsWith(".jar")) {
                hasJarMetaInfLibJars = true;
                continue;
            }
            String className = getClassNameByClassEntryName(name);
            if ( className != null && filter.isMatchedClass(className)) {
                matchedClassNames.add(className);
            }
        }
        if (hasJarMetaInfLibJars && jarInnerMetaInfLibUnzipDirs != null) {// 只有那些META-INF下有lib目录的话才有此需要
             String jarFileName = jarFile.getName(); // 类Unix斜杠分隔的路径
            int idx = jarFileName.lastIndexOf("/");
            if (idx != -1) {
                jarFileName = jarFileName.substring(idx + 1);
            }
            // Example: "/opt/libs/css-x.jar" becomes "css-x", which names the unpack directory.
            jarFileName = jarFileName.substring(0, jarFileName.length() - 4);// 去掉 .jar 后缀
            // The millisecond timestamp directory keeps separate runs from unpacking into the same
            // path.
            String tmpZipDir = CssFileUtils.getTempFileDir() + "/" + System.currentTimeMillis() + "/" + jarFileName;
            // 解压文件
            entries = jarFile.entries(); // 重新枚举
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                File file = new File(tmpZipDir, entry.getName());
                if (entry.isDirectory()) { // 文件夹
                    file.mkdirs();
                } else {
                    // Parent directories are created here because a file entry can appear before
                    // its directory entry, or without one.
                    file.getParentFile().mkdirs(); // 先确保文件目录生成
                    InputStream is = jarFile.getInputStream(entry);
                    FileOutputStream out = new FileOutputStream(file);
                    CssIOUtils.write(is, out, true);
                }
            }
            // The directory is recorded only after the whole jar has been written out.
            jarInnerMetaInfLibUnzipDirs.add(tmpZipDir);
        }
    }

    private String getClassNameByClassEntryName(String name) {
        // Names containing "$" (inner and anonymous classes) yield null, as does any entry that is
        // not a .class file.
        if (name.endsWith(".class") && name.indexOf("$") == -1) {
            // Backslashes are normalized first so Windows paths from findClassInDir convert the
            // same way. Example: "com\a\B.class" becomes "com.a.B.class", and dropping the 6
            // characters of ".class" gives "com.a.B".
            String className = name.replace("\\", "/").replace("/", ".");
            className = className.substring(0, className.length() - 6);
            return className;
        } else {
            return null;
        }
    }

    private void parseAndRegisterService(List<String> matchedClassNames,
                                         ClassLoader classLoader) throws Exception {
        Class<?> clazz;
        for (String className : matchedClassNames) {
            // 只加载不初始化
            clazz = Class.forName(className, false, classLoader);
            // Annotation types, interfaces and enums never reach a processor.
            if (clazz.isAnnotation() || clazz.isInterface() || clazz.isEnum()) {
                continue;
            }
            Set<ICssClassProcessor> processors = getProcessors(clazz);
            if (processors == null) {
                continue;
            }
            for (ICssClassProcessor processor : processors) {
                // A failing processor is only logged, so the other processors and the remaining
                // classes still run.
                try {
                    processor.process(clazz);
                } catch (Throwable e) {
                    log.error(e, "类处理器" + processor.getName() + "处理类" + clazz.getName() + "时出错");
                }
            }
        }
    }

    private Set<ICssClassProcessor> getProcessors(Class<?> cls) {
        // getAnnotations also returns annotations inherited through @Inherited from superclasses.
        Annotation[] annotations = cls.getAnnotations();
        if (annotations.length == 0) {
            return null;
        }
        Set<ICssClassProcessor> set = new HashSet<>();
        List<ICssClassProcessor> list;
        for (Annotation annotation : annotations) {
            // Annotation instances are runtime proxies, so getClass() would return the proxy class
            // and never match a map key.
            list = annotationProcessors.get(annotation.annotationType()); // 注意这里是annotationType() 而不是getClass()
            if (list != null && list.size() > 0) {
                set.addAll(list);
            }
        }
        // The set runs a processor once even if it is registered for several of the class's
        // annotations. Null means no processor applies.
        return set.isEmpty() ? null : set;
    }

    /**
     * 部分jar包在其 META-INF/lib 目录下存放依赖jar, 这些jar无法由当前类加载器加载
     * 所以此处为每个解压目录创建专用的类加载器, 以 parent 作为其父类加载器
     */
    private void scanJarInMetaInfLibUnzipDirs(LinkedList<String> jarInMetaInfLibUnzipDirs,
                                              ClassLoader parent) throws Exception{
        for (String unzipDirPath : jarInMetaInfLibUnzipDirs) {
            File unzipDir = new File(unzipDirPath);
            File[] metainfLibFiles = new File(unzipDir, "META-INF/lib").listFiles();
            if (metainfLibFiles == null || metainfLibFiles.length == 0) {
                // Only this directory is skipped; the ones after it are still scanned.
                continue;
            }
            //获取所有的符合条件的JAR URL
            List<URL> scanJarUrls = new ArrayList<>();
            // The loader receives every jar in META-INF/lib, so matched classes can resolve their
            // unmatched sibling dependencies. Only the matched jars are scanned.
            List<URL> jarUrls = new ArrayList<>(); // 这个代表是所有的jar
            for (File metainfLibFile : metainfLibFiles) {
                if (metainfLibFile.getName().endsWith(".jar")) {
                    URL jarUrl = metainfLibFile.toURI().toURL();
                    jarUrls.add(jarUrl);
                    if (filter.isMatchedJar(metainfLibFile.getName())) {
                        scanJarUrls.add(jarUrl);
                    }
                }
            }
            // 在JAR包中扫描所有满足条件的类
            if (scanJarUrls.size() > 0) {
                JarURLConnection conn;
                JarFile jarFile;
                List<String> matchedClassNames = new ArrayList<>();
                for (URL jarUrl : scanJarUrls) {
                    // Example URL: "jar:file:/tmp/<millis>/css-x/META-INF/lib/css-y.jar!/".
                    conn = (JarURLConnection) new URL("jar:" + jarUrl + "!/").openConnection();
                    jarFile = conn.getJarFile();
                    // Passing null keeps jars nested inside these jars from being unpacked again.
                    findClassInJar(jarFile, matchedClassNames, null);
                }
                if (matchedClassNames.size() > 0) {
                    // One loader is created per unpack directory and named after it, e.g.
                    // "css-x-tpj-cl". Its parent is the loader passed in.
                    CssTwoPartyClassLoader cl = new CssTwoPartyClassLoader(unzipDir.getName() + "-tpj-cl" , jarUrls.toArray(new URL[0]), parent);
                    parseAndRegisterService(matchedClassNames, cl);
                }
            }
        }
    }

    // endregion
}
