// Stand-in for the installer's uninstaller (Uninstaller/uninstaller.jar): it removes nothing, it
// only records that it ran in desinstalado.txt beside its jar, and exits.
import java.io.File;
import java.io.FileWriter;

public class Uninstaller
{
	public static void main(String[] args) throws Exception
	{
		final File jar = new File(Uninstaller.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		final FileWriter writer = new FileWriter(new File(jar.getParentFile(), "desinstalado.txt"));
		writer.write("desinstalado\n");
		writer.close();
	}
}
