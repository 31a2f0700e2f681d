/*
 * Assembles a plugin package directory. It creates the folder layout and resolves the runtime
 * dependencies of a Maven project. It then drops the jars already supplied by the base jar set
 * registered under BASE_NAME, copies the rest into deps, writes a plugin.xml that lists them, and
 * finally copies the engine jar itself into the package root. The static localJarBase is built
 * once when the class loads and is shared by every call. calcDependencies yields a map from
 * JarBeans keyed by file name to full jar paths; the calc-and-copy methods filter its keys and
 * pass the survivors to copyDependencies, which looks their paths back up in the same map.
 */
package org.gardavan.brackets.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.Validate;
import org.apache.maven.shared.invoker.MavenInvocationException;
import org.gardavan.brackets.ds.DataSourceDescriptor;
import org.gardavan.brackets.ds.DataSourceDescriptorFormatter;
import org.gardavan.brackets.exception.BracketRuntimeException;
import org.gardavan.pluginx.JarBean;
import org.gardavan.pluginx.dev.JarBase;
import org.gardavan.pluginx.dev.LocalJarBase;
import org.gardavan.pluginx.util.MavenUtils;
import org.gardavan.util.io.PathUtils;
import org.gardavan.util.xml.DefaultDocumentFormater;
import org.gardavan.util.xml.XmlAccessException;

public class ConnectorPluginHelper {
    /**
     * Built once in the static block below and consulted by both calcAndCopyDependencies overloads
     * to strip jars the base set already provides.
     */
    protected static JarBase localJarBase;
    public final static String BASE_NAME = "brackets";
    static {
        Map<String, String> baseFileMap = new HashMap<String, String>();
        baseFileMap.put(BASE_NAME, "classpath:brackets.json");
        try {
            // Any IOException here is rethrown unchecked, so a missing or unreadable brackets.json
            // makes class initialization fail and leaves the class unusable.
            localJarBase = new LocalJarBase(baseFileMap);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * 生成算子包, 基础jar包将被排除
     * 
     * @param basePath
     *            插件工程目录
     * @param packageDir
     *            插件包名
     * @param jarFile
     *            文件算子引擎jar包, e.g.,
     *            c:\\a\\b\\brackets_filesystem-1.0-SNAPSHOT.jar
     * @param pomFile
     *            插件工程的pom文件位置
     * @return 生成结果包名
     */
    public static String buildOperatorsPackage(String basePath, String packageDir,
            String jarFile, String pomFile, boolean baseHighVersionFirst)
            throws IOException, XmlAccessException {
        // Steps run in this order: directory layout first, then dependency resolution and copying
        // into deps, then plugin.xml (which needs the computed names), and the engine jar last.
        // The value returned is packageDir exactly as passed in.
        createPluginPackage(packageDir);
        List<String> deps = calcAndCopyDependencies(packageDir, jarFile, pomFile,
                baseHighVersionFirst);
        setDependencies(basePath, packageDir, deps);
        File srcJar = new File(jarFile);
        // The engine jar keeps its own file name and lands in the package root beside plugin.xml,
        // not under deps.
        File dstJar = new File(
                String.format("%s%s", packageDir + File.separator, srcJar.getName()));
        FileUtils.copyFile(srcJar, dstJar);
        return packageDir;
    }

    /**
     * 生成算子包
     */
    public static String buildOperatorsPackage(String basePath, String packageDir,
            String jarFile, String pomFile, boolean baseHighVersionFirst,
            Set<String> excludesJars) throws IOException, XmlAccessException {
        // Same flow as the overload above, except that jars whose file name is in excludesJars are
        // also left out of deps and plugin.xml.
        createPluginPackage(packageDir);
        List<String> deps = calcAndCopyDependencies(packageDir, jarFile, pomFile,
                baseHighVersionFirst, excludesJars);
        setDependencies(basePath, packageDir, deps);
        File srcJar = new File(jarFile);
        File dstJar = new File(
                String.format("%s%s", packageDir + File.separator, srcJar.getName()));
        FileUtils.copyFile(srcJar, dstJar);
        return packageDir;
    }
    
    public static void createPluginPackage(String packageName) {
        // Creates the package root plus its four fixed subfolders; existing directories are
        // reused, so a second call does not fail.
        Validate.notEmpty(packageName, "packageName is empty!");
        File packageDir = createDirectory(packageName);
        createDirectory(String.format("%s/%s", packageDir.getPath(), "portraits"));
        createDirectory(String.format("%s/%s", packageDir.getPath(), "helps"));
        createDirectory(String.format("%s/%s", packageDir.getPath(), "deps"));
        createDirectory(String.format("%s/%s", packageDir.getPath(), "resDescs"));
    }

    protected static File createDirectory(String dirPath) {
        File dir = new File(dirPath);
        // An existing directory is accepted as is; an existing plain file at the path is rejected.
        if (dir.exists()) {
            if (dir.isFile()) {
                throw new IllegalArgumentException(
                        String.format("The path '%s' is a file!", dirPath));
            }
        } else {
            dir.mkdirs();
        }
        return dir;
    }

    public static List<String> calcAndCopyDependencies(String packageName,
            String jarFile, String pomPath, boolean baseHighVersionFirst)
            throws IOException {
        List<String> deps = new LinkedList<String>();
        // Keys are JarBeans whose jar is only the file name; values are the full paths of the
        // resolved jars.
        Map<JarBean, String> depMap = calcDependencies(pomPath);
        String jarFileName = getJarName(jarFile);
        JarBean baseBean = null;
        // Finds the project's own jar among its dependencies by matching 'fileName:version'. For
        // the Javadoc example, getJarName gives
        // 'brackets_filesystem-1.0-SNAPSHOT.jar:1.0-SNAPSHOT'. If several entries match, only the
        // last one seen is removed.
        for (Map.Entry<JarBean, String> entry : depMap.entrySet()) {
            String name = entry.getKey().getJar() + ":" + entry.getKey().getVersion();
            if (jarFileName.equals(name)) {
                baseBean = entry.getKey();
            }
        }
        if (baseBean != null) {
            depMap.remove(baseBean);
        }

        // Removes jars already provided by the base set; baseHighVersionFirst is passed through
        // unchanged to the registry.
        List<JarBean> jarBeans = localJarBase.excludeBaseJars(BASE_NAME,
                new LinkedList<JarBean>(depMap.keySet()), baseHighVersionFirst);
        for (JarBean jarBean : jarBeans) {
            // Keeps only the part of each bean's string form after the last platform separator;
            // these names go into plugin.xml.
            deps.add(jarBean.toString().substring(
                    jarBean.toString().lastIndexOf(File.separator) + 1));
        }
        // Copies only the surviving beans, looking up each source path in depMap by the same bean
        // key.
        copyDependencies(packageName, jarBeans, depMap);
        return deps;
    }
    
    /**
     *递归的计算依赖 并将依赖拷贝到指定目录
     * @param packageName 注:packageName只包含路径,而不应包含jar包名
     */
    public static List<String> calcAndCopyDependencies(String packageName,
            String jarFile, String pomPath, boolean baseHighVersionFirst,
            Set<String> excludesJars) throws IOException {
        List<String> deps = new LinkedList<String>();
        Map<JarBean, String> depMap = calcDependencies(pomPath);
        String jarFileName = getJarName(jarFile);
        JarBean baseBean = null;
        for (Map.Entry<JarBean, String> entry : depMap.entrySet()) {
            String name = entry.getKey().getJar() + ":" + entry.getKey().getVersion();
            if (jarFileName.equals(name)) {
                baseBean = entry.getKey();
            }
        }
        if (baseBean != null) {
            depMap.remove(baseBean);
        }

        // Copied into a LinkedList this method owns, so that the iterator removal below works on
        // it.
        List<JarBean> jarBeans = new LinkedList<JarBean>(localJarBase.excludeBaseJars(BASE_NAME,
                new LinkedList<JarBean>(depMap.keySet()), baseHighVersionFirst));
        // A null set turns the extra filter off. Each entry is compared with the bean's getJar
        // value, which for beans from calcDependencies is the file name only, e.g.
        // 'commons-io-2.6.jar'.
        if (excludesJars != null) {
            for (Iterator<JarBean> it = jarBeans.iterator(); it.hasNext();) {
                if (excludesJars.contains(it.next().getJar())) {
                    it.remove();
                }
            }
        }
        for (JarBean jarBean : jarBeans) {
            deps.add(jarBean.toString().substring(
                    jarBean.toString().lastIndexOf(File.separator) + 1));
        }
        copyDependencies(packageName, jarBeans, depMap);
        return deps;
    }

    protected static void copyDependencies(String packageDir, List<JarBean> jarBeans,
            Map<JarBean, String> dependencyMap) throws IOException {
        // Targets the deps subfolder made by createPluginPackage; each jar keeps its source file
        // name, and an existing copy is overwritten.
        String depsPath = PathUtils.applyPath(packageDir, "deps");
        for (JarBean jarBean : jarBeans) {
            String filePath = dependencyMap.get(jarBean);
            File srcJar = new File(filePath);
            File dstJar = new File(PathUtils.applyPath(depsPath, srcJar.getName()));
            FileUtils.copyFile(srcJar, dstJar);
        }
    }

    protected static String getJarName(String jarFile) {
        // Builds 'fileName:version' to match the keys of calcDependencies. The version is the name
        // without '.jar', after removing the shortest prefix that ends in a dash followed by a
        // digit: 'a-b-2.1.jar' gives 'a-b-2.1.jar:2.1'. A name with no '.jar' makes substring
        // throw.
        String jarName = jarFile.substring(jarFile.lastIndexOf(File.separator) + 1);
        return String.format("%s:%s", jarName, jarName.substring(
                0, jarName.lastIndexOf(".jar")).replaceFirst("^.*?-(?=\\d)", ""));
    }

    protected static Map<JarBean, String> calcDependencies(String pomPath) {
        try {
            // Asks Maven for the runtime-scope dependencies of the given pom; a
            // MavenInvocationException is rethrown as BracketRuntimeException.
            List<String> dependencies = MavenUtils.listDependencies(pomPath, "runtime",
                    true);
            List<JarBean> tmpBeans = MavenUtils.simplify(dependencies);
            List<JarBean> jarBeans = new LinkedList<JarBean>();
            List<String> jarFiles = new LinkedList<String>();
            for (JarBean jarBean : tmpBeans) {
                jarFiles.add(jarBean.getJar());
                // Here getJar holds a '/'-separated path; the key keeps only the part after the
                // last '/', while the full path is kept in jarFiles.
                int index = jarBean.getJar().lastIndexOf('/');
                jarBeans.add(new JarBean(jarBean.getJar().substring(index + 1),
                        jarBean.getVersion()));
            }

            Map<JarBean, String> depMap = new HashMap<JarBean, String>();
            Iterator<String> jarFileIterator = jarFiles.iterator();
            Iterator<JarBean> jarBeanIterator = jarBeans.iterator();
            // The two lists were filled in step, so walking them together pairs each short-name
            // key with its own full path.
            while (jarFileIterator.hasNext() && jarBeanIterator.hasNext()) {
                String jarFile = jarFileIterator.next();
                JarBean jarBean = jarBeanIterator.next();
                depMap.put(jarBean, jarFile);
            }
            return depMap;
        } catch (MavenInvocationException e) {
            throw new BracketRuntimeException(e);
        }
    }

    protected static void setDependencies(String baseDir, String packageDir,
            List<String> deps) throws IOException, XmlAccessException {
        // Reads the project's src/main/resources/plugin.xml; when that file does not exist,
        // nothing is written and the package gets no plugin.xml.
        File file = new File(baseDir + File.separator + "src" + File.separator + "main"
                + File.separator + "resources" + File.separator + "plugin.xml");
        if (file.exists()) {
            String xmlConfiguration = IOUtils.toString(new FileInputStream(file),
                    StandardCharsets.UTF_8);
            DataSourceDescriptorFormatter descriptorFormatter = new DataSourceDescriptorFormatter();
            DefaultDocumentFormater documentFormatter = new DefaultDocumentFormater();
            documentFormatter.setFormater(descriptorFormatter);
            // Parsing fills descriptorFormatter, from which the descriptor is read back; the new
            // dependency names are appended after any already listed in the file.
            documentFormatter.importObjectFromString(xmlConfiguration);
            DataSourceDescriptor dataSourceDescriptor = descriptorFormatter
                    .getDataSourceDescriptor();
            dataSourceDescriptor.getDependencies().addAll(deps);
            xmlConfiguration = DataSourceDescriptorUtils
                    .storeDataSourceDescriptorToString(dataSourceDescriptor);
            // The rewritten XML goes to plugin.xml in the package root, replacing any existing
            // file.
            File targetFile = new File(packageDir + File.separator + "plugin.xml");
            targetFile.createNewFile();
            IOUtils.write(xmlConfiguration, new FileOutputStream(targetFile),
                    StandardCharsets.UTF_8);
        }
    }
}
