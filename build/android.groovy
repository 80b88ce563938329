// Build step for the Android parts Maven does not know: unpacks each resolved AAR under target/aars,
// puts its classes.jar on the class path, then runs aapt over the app's and the libraries' resources
// for R.java and the resource APK that Robolectric reads (src/test/resources/com/android/tools).
import java.util.zip.ZipFile
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def target = new File(project.build.directory)
def handler = new DefaultArtifactHandler('aar')
handler.addedToClasspath = true
def resDirs = [new File(project.basedir, 'src/main/res')]
def packages = []

project.artifacts.findAll { it.type == 'aar' }.each { aar ->
    def dir = new File(target, "aars/${aar.groupId}-${aar.artifactId}-${aar.version}")
    if (!dir.exists()) {
        def zip = new ZipFile(aar.file)
        zip.entries().findAll { !it.directory }.each { entry ->
            def file = new File(dir, entry.name)
            file.parentFile.mkdirs()
            file.withOutputStream { it << zip.getInputStream(entry) }
        }
        zip.close()
        // Debian's aapt rejects the short <id name="x"/> form
        dir.eachFileRecurse { file ->
            if (file.name.endsWith('.xml') && file.parentFile.name.startsWith('values'))
                file.text = file.text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item name="$1" type="id"/>')
        }
    }
    aar.file = new File(dir, 'classes.jar')
    aar.artifactHandler = handler
    if (new File(dir, 'res').exists()) resDirs << new File(dir, 'res')
    def rTxt = new File(dir, 'R.txt')
    if (rTxt.exists() && rTxt.length() > 0)
        packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
}

def rDir = new File(target, 'generated-sources/r')
rDir.mkdirs()
def command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
               '-M', new File(project.basedir, 'src/main/AndroidManifest.xml').path,
               '-I', project.properties['android.framework.res'],
               '-J', rDir.path, '-F', new File(target, 'resources.ap_').path]
resDirs.each { command += ['-S', it.path] }
if (packages) command += ['--extra-packages', packages.unique().join(':')]
def aapt = command.execute()
aapt.waitForProcessOutput(System.out, System.err)
if (aapt.exitValue() != 0) throw new IllegalStateException("aapt failed: ${command.join(' ')}")

project.addCompileSourceRoot(rDir.path)
// the OpenVPN engine stand-in is compiled with the app
project.addCompileSourceRoot(new File(project.basedir, 'stubs/openvpn').path)
