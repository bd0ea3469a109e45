package at.ac.garlario.iss.apm;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Does a host program's part for one estimate: loads a performance model by class name and prints
 * what it returns for a request descriptor file and a machine descriptor file.
 */
public class PerformanceModelHost {

	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.err.println("Usage: PerformanceModelHost model-class request-descriptor-file machine-descriptor-file");
			System.exit(1);
		}
		PerformanceModel model = (PerformanceModel) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		String request = new String(Files.readAllBytes(Paths.get(args[1])));
		String machine = new String(Files.readAllBytes(Paths.get(args[2])));
		System.out.println(model.getPerformanceEstimate(request, machine));
	}
}
