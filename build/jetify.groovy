// Runs inside Maven (gmavenplus-plugin execute, phase generate-sources, before
// android-resources.groovy; `project`, `session`, `log` are bound). What the Android Gradle plugin's
// enableJetifier does: the AARs named in the property android.jetify (groupId:artifactId, comma
// separated) are built on the old support library; each is run through Jetifier
// (com.android.tools.build.jetifier:jetifier-processor), which rewrites android.support.* to
// androidx.* in its classes.jar, layouts and manifest, into target/jetified/. The artifact's file
// then points at that copy, so android-resources.groovy unpacks it and puts its jetified classes.jar
// on the compile and test class paths.
import com.android.tools.build.jetifier.core.config.ConfigParser
import com.android.tools.build.jetifier.processor.FileMapping
import com.android.tools.build.jetifier.processor.Processor

def p = new Properties()
p.putAll(project.properties)
p.putAll(session.userProperties)
def wanted = (p['android.jetify'] ?: '').split(',')*.trim().findAll { it } as Set
File outDir = new File(project.build.directory, 'jetified')
def processor = null
project.artifacts.findAll { it.type == 'aar' && "${it.groupId}:${it.artifactId}".toString() in wanted }.each { a ->
    File out = new File(outDir, "${a.groupId}-${a.artifactId}-${a.baseVersion}.aar")
    if (!out.isFile() || out.lastModified() < a.file.lastModified()) {
        outDir.mkdirs()
        // reversedMode, rewritingSupportLib, useFallbackIfTypeIsMissing, allowAmbiguousPackages,
        // stripSignatures, dataBindingVersion
        // (Processor.Companion would name the nested class in Groovy, not the companion object)
        processor = processor ?: Processor.getField('Companion').get(null).createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, true, false, true, null)
        processor.transform([new FileMapping(a.file, out)] as Set, true)
        log.info("jetified ${a.groupId}:${a.artifactId}:${a.baseVersion}")
    }
    a.file = out
}
