/*
 * Exercises the RAPT code on a copy of the example job1 folder: writing session metadata and a
 * request descriptor, estimating from the Base64 workload it writes, updating and reporting shot
 * status, reading the job's aux file, and refusing an empty folder or a workload holding an
 * unexpected class. Files go into a JUnit temporary folder because several steps write next to the
 * job data. The example paths are relative, so the tests rely on running from the module folder.
 */
package uk.ac.calrolor.itinnovation.gemss.applications.performance.rapt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InvalidClassException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.iharder.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RaptTest {

    /**
     * Relative to the working directory; the aux file test reads it in place, while the other
     * tests work on copies.
     */
    private static final String JOB = "example/data/job1";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Copies each file of the example job into tmp/data/job1 and returns tmp/data, the folder the
     * metadata tool is pointed at.
     */
    private File copyJob() throws Exception {
        File data = tmp.newFolder("data");
        Path job = new File(data, "job1").toPath();
        Files.createDirectory(job);
        // listFiles is not recursive and Files.copy copies a directory without its contents, so
        // only the job's top-level files arrive complete.
        for (File f : new File(JOB).listFiles()) {
            Files.copy(f.toPath(), job.resolve(f.getName()), StandardCopyOption.COPY_ATTRIBUTES);
        }
        return data;
    }

    private static double runtime(String performanceDescriptor) {
        // (?s) lets .* cross newlines, so the whole descriptor is replaced by the text between the
        // Runtime tags.
        return Double.parseDouble(performanceDescriptor.replaceAll("(?s).*<Runtime>(.*)</Runtime>.*", "$1"));
    }

    @Test
    public void metadataWritesTheSessionAndItsWorkloadGivesAnEstimate() throws Exception {
        File data = copyJob();
        String conf = data + "/job1.conf";
        // Runs the metadata tool as a command line would, with session name, data folder,
        // properties file and config file.
        RaptMetadata.main(new String[] {"-n", "job1", "-dir", data.getPath(), "-p", "example/props.txt", "-c", conf});

        // The session XML, workload, Base64 workload, request descriptor and input zip must all
        // exist after one run.
        for (String name : new String[] {"job1/job1.xml", "job1/job1.wl", "job1/job1.wlb64", "job1-rd.xml", "job1_in.zip"}) {
            assertTrue(name, new File(data, name).isFile());
        }
        // With the config named after the session, job1.conf, the recorded request descriptor is
        // data/job1-rd.xml, beside the session folder.
        assertTrue(new String(Files.readAllBytes(new File(conf).toPath())).contains("requestDescFilename=" + data + "/job1-rd.xml"));

        // The whole Base64 workload file serves as the request descriptor text.
        String request = new String(Files.readAllBytes(new File(data, "job1/job1.wlb64").toPath()));
        String estimate = new RaptPerformanceModel().getPerformanceEstimate(request,
                "<machine-descriptor><number-of-nodes>4</number-of-nodes></machine-descriptor>");
        // Only a positive runtime is required; its exact value is not pinned.
        assertTrue(estimate, runtime(estimate) > 0);
    }

    @Test
    public void metadataWithAConfigOfAnotherNameWritesTheRequestDescriptorIntoTheSessionFolder() throws Exception {
        File data = copyJob();
        String conf = data + "/grid.conf";
        // Same run as before but with grid.conf, a config not named after the session.
        RaptMetadata.main(new String[] {"-n", "job1", "-dir", data.getPath(), "-p", "example/props.txt", "-c", conf});

        // The request descriptor now lands inside data/job1, and the config records that path.
        assertTrue(new File(data, "job1/job1-rd.xml").isFile());
        assertTrue(new String(Files.readAllBytes(new File(conf).toPath())).contains("requestDescFilename=" + data + "/job1/job1-rd.xml"));
    }

    @Test
    public void updateAndStatusReportTheFinishedRunningAndRemainingShotsOfTheJobFolder() throws Exception {
        File dir = new File(copyJob(), "job1");
        // The .bak copies sit beside the originals; the status below must still list Shot 3 once
        // and report no mismatch.
        for (String name : new String[] {"BEAM03.IN", "monitor01.out", "VARIANCE01.OUT"}) {
            Files.copy(new File(dir, name).toPath(), new File(dir, name + ".bak").toPath());
        }
        RaptJob job = new RaptJob(dir.getPath());

        final StringBuffer log = new StringBuffer();
        Handler handler = new Handler() {
            public void publish(LogRecord record) { log.append(record.getMessage()).append('\n'); }
            public void flush() {}
            public void close() {}
        };
        // Messages logged under the package's logger are collected through this handler, which is
        // removed in finally so later tests don't feed it.
        Logger logger = Logger.getLogger("uk.ac.calrolor.itinnovation.gemss.applications.performance.rapt");
        logger.addHandler(handler);
        try {
            job.updateRaptDb("raptDB");
        } finally {
            logger.removeHandler(handler);
        }
        // Shot 0 gets a prediction of 118.6 and no shot 1 is predicted; the trailing comma keeps a
        // longer number such as 118.65 from matching.
        assertTrue(log.toString(), log.toString().contains("Prediction time [0]: 118.6,"));
        assertFalse(log.toString(), log.toString().contains("Prediction time [1]"));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Autoflush makes each println reach the buffer at once; the real System.out comes back in
        // finally even if getStatus throws.
        System.setOut(new PrintStream(out, true));
        try {
            job.getStatus();
        } finally {
            System.setOut(stdout);
        }
        String status = out.toString();
        // Shot 1 has 201 beams and is complete, with 118.6 as its estimate.
        assertTrue(status, status.contains("Shot 1\nNumber of Beams      : 201"));
        assertTrue(status, status.contains("Shot status          : COMPLETE\nReal, estimate times : 118.6,"));
        assertTrue(status, status.contains("Shot 2\nNumber of Beams      : 180"));
        // Shot 2 runs on 8 processors with 500 of 180000 done; the percentage before that count is
        // not pinned.
        assertTrue(status, status.contains("Shot status          : RUNNING on 8 processors") && status.contains("% (500/180000)"));
        assertTrue(status, status.contains("Remaining shots   : 1\n"));
        // indexOf equals lastIndexOf only when "Shot 3\n" occurs at most once, and the next check
        // rules out zero.
        assertEquals(status, status.indexOf("Shot 3\n"), status.lastIndexOf("Shot 3\n"));
        assertTrue(status, status.contains("Shot 3\n"));
        // Neither a finished job nor a mismatch between files may be reported.
        assertFalse(status, status.contains("FINISHED"));
        assertFalse(status, status.contains("do not match"));
    }

    @Test
    public void jobReadsAllFiveValuesOfTheAuxFile() {
        Job job = new Job();
        job.readJobParams(JOB);
        // toString joins five values with commas: an id, the job name, a start and an end time,
        // and the node list.
        assertEquals("4711,job1,2006-03-01 10:00:00,2006-03-01 12:30:00,node01,node02,node03,node04", job.toString());
    }

    @Test
    public void folderWithoutBeamFilesIsRefused() throws Exception {
        try {
            // A folder with no BEAM.IN files must be refused at construction with a
            // RuntimeException that says so.
            new RaptWorkload(tmp.newFolder("empty").getPath());
            fail();
        } catch (RuntimeException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("There are no BEAM.IN files"));
        }
    }

    @Test
    public void workloadHoldingAForeignClassIsRefused() throws Exception {
        // Base64.encodeObject serialises a java.io.File and encodes it, and the Value tags make it
        // look like a workload.
        String request = "<Value>" + Base64.encodeObject(new File("workload")) + "</Value>";
        try {
            // The machine descriptor here is only the number-of-nodes element, with no enclosing
            // machine-descriptor.
            new RaptJob(request, "<number-of-nodes>1</number-of-nodes>");
            fail();
        } catch (RuntimeException ex) {
            // Reading the workload must fail with an InvalidClassException as cause, which Java
            // deserialisation throws when the class in a stream is refused.
            assertTrue(String.valueOf(ex.getCause()), ex.getCause() instanceof InvalidClassException);
        }
    }

    @Test
    public void focusIsTheFactorOfTheNearestTablePoint() {
        RaptShot shot = new RaptShot();
        // X = 121 - 20.5 = 100.5 and Z = 118 - 20.5 = 97.5: nearest to the table point (99.5, 99.5)
        shot.setIsocentre(new float[] {121f, 0f, 118f});
        // A delta of 0.0 demands the table point's factor exactly.
        assertEquals(0.999999999, new RaptModel().focus(shot), 0.0);
    }
}
