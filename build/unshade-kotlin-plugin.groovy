// kotlin-maven-plugin runs the plain org.jetbrains.kotlin:kotlin-compiler, but the compiler plugin jar
// on Maven Central (org.jetbrains.kotlin:kotlin-android-extensions) is built for the Gradle/embeddable
// compiler, whose com.intellij.* classes are relocated to org.jetbrains.kotlin.com.intellij.*.
// Map them back so -Xplugin can load it (else: AbstractMethodError registerProjectComponents).
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.commons.ClassRemapper
import org.objectweb.asm.commons.Remapper
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

File dir = new File(project.build.directory, 'kotlin-plugins')
String v = session.userProperties['kotlin.version'] ?: project.properties['kotlin.version']
File src = new File(dir, "kotlin-android-extensions-${v}.jar")
File dst = new File(dir, "kotlin-android-extensions-${v}-unshaded.jar")
def remapper = new Remapper() {
    @Override
    String map(String name) {
        name.startsWith('org/jetbrains/kotlin/com/intellij/') ? name.substring('org/jetbrains/kotlin/'.length()) : name
    }
}
new ZipFile(src).withCloseable { zf ->
    new ZipOutputStream(dst.newOutputStream()).withCloseable { zos ->
        zf.entries().each { ZipEntry e ->
            if (e.directory) return
            byte[] bytes = zf.getInputStream(e).bytes
            if (e.name.endsWith('.class')) {
                def cw = new ClassWriter(0)
                ClassVisitor cv = new ClassRemapper(cw, remapper)
                new ClassReader(bytes).accept(cv, 0)
                bytes = cw.toByteArray()
            }
            zos.putNextEntry(new ZipEntry(e.name))
            zos.write(bytes)
            zos.closeEntry()
        }
    }
}
log.info("wrote ${dst}")
