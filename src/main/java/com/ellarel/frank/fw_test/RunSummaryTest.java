/*
 * Tests how RunSummary reads run summary files and what it reports back: the reports list,
 * generation source, PID and timestamp, build steps and flags. Inputs come from two static paths.
 * m_dataDir is resolved once in the static initializer, and m_projectPath comes from a system
 * property. GenerationTest alone reads from a fixed root that depends on the operating system.
 * Each test builds its own RunSummary. GuidanceThresholdsTest alone writes summaries back out with
 * writeSummaryFile into a JUnit temporary directory and reads them again, which checks that a
 * write followed by a read keeps the reports.
 */
package com.ellarel.frank.fw_test;

import com.ellarel.frank.frameworks.BuildStep;
import com.ellarel.frank.frameworks.Report;
import com.ellarel.frank.frameworks.Report.FileType;
import com.ellarel.frank.frameworks.Report.ReportType;
import com.ellarel.frank.frameworks.RunSummary;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

class RunSummaryTest {

	/**
	 * The build outputs that ProjAddHwEmuTest and GuidanceThresholdsTest read: -Dfw_test.projectPath
	 * names their folder, else the working directory.
	 */
	static Path m_projectPath = Paths.get(System.getProperty("fw_test.projectPath", ""));
	
	/**
	 * Starts as null and is set by the static block below, so every test sees the resolved real
	 * path rather than the relative one.
	 */
	static Path m_dataDir = null; 
	static {
		// The path is relative, so it resolves against the working directory, and the tests must
		// run from the folder that holds test/frameworks/data.
		m_dataDir = Paths.get("test/frameworks/data");
		System.out.println("Static initialization reports m_dataDir is: " + m_dataDir.toAbsolutePath().toString());
		try {
			// toRealPath resolves links and throws IOException when the path does not exist. fail
			// then throws inside a static initializer, so class setup fails and no test in the
			// class runs.
			m_dataDir = m_dataDir.toRealPath();
		} catch (IOException e) {
			fail("Could not get resolved path to data. Tried " + m_dataDir.toString());
		}
		// These checks run only after toRealPath succeeds; isDirectory rejects a plain file that
		// happens to sit at the data path.
		assertNotNull(m_dataDir, "Couldn't create data directory path for testing");
		assertTrue(Files.exists(m_dataDir), "Couldn't find data directory " + m_dataDir.toString());
		assertTrue(Files.isDirectory(m_dataDir), "Directory expected for " + m_dataDir.toString());
	}

	/**
	 * Used by GenerationTest to pick a root written with Windows separators or one written with
	 * forward slashes.
	 */
	public static boolean isWindows() {
		return System.getProperty("os.name").contains("Windows");
	}

	@Test
	void EmptyishTest() throws IOException {
		// This just makes sure reading a *.run_summary file that has no reports does not die on NULL pointers.
		Path runSummaryPath = Paths.get(m_dataDir.toString(), "emptyish.run_summary");
		assertTrue(Files.exists(runSummaryPath), "Couldn't find input run summary file " + runSummaryPath.toString());
		// The second constructor argument is the same flag that the other tests name validate;
		// every test here passes false.
		RunSummary summary = new RunSummary(runSummaryPath, false);
		List<Report> reports = summary.getReports();
		// A summary with no real reports still yields exactly one report, an application timeline,
		// whose file must exist.
		assertEquals(1, reports.size(), "Checking read in report count.");	
		Report timelineReport = reports.get(0);
		assertEquals(ReportType.APPLICATION_TIMELINE, timelineReport.getReportType());
		Path path = timelineReport.getReportFile();
		assertTrue(Files.exists(path), "Couldn't find report " + path.toString());
	}

	@Test
	void ProjAddHwEmuTest() throws IOException {
		// This tests basic functionality on a project under m_projectPath.
		
		// use add_system_2
		final Path runSummaryPath = Paths.get(m_projectPath.toString(), "add/Emulation-HW/SystemDebugger_add_system_2_add/binary_container_1.xclbin.run_summary");
		assertTrue(Files.exists(runSummaryPath), "Couldn't find input run_summary file " + runSummaryPath.toString());
		final RunSummary summary = new RunSummary(runSummaryPath, false);
		// The set works as a checklist: each report removes its type, and the set must be empty at
		// the end.
		final EnumSet<ReportType> reportsFound = EnumSet.of (
			ReportType.WAVEFORM_DATABASE, ReportType.WAVEFORM_CONFIGURATION, 
			ReportType.KERNEL_PROFILE, ReportType.KERNEL_TRACE, ReportType.PROFILE_SUMMARY,
			ReportType.APPLICATION_TIMELINE, ReportType.SYSTEM_DIAGRAM);			
		final List<Report> reports = summary.getReports();
		// Equal sizes, a successful removal per report and an empty set at the end together mean
		// each of the seven types appears exactly once. A duplicate type would fail, because its
		// second remove returns false.
		assertEquals(reportsFound.size(), reports.size(), "Checking read in report count.");  // no missing or extras can be found in read in file
		
		for (Report report : reports) {
			// Make sure every report is reported to be of a type we expect to find in the example *.run_summary file
			final ReportType type = report.getReportType();
			assertTrue(reportsFound.remove(type), "Unexpected report type " + type.toString());

			// Make sure the report file actually exists
			if (!report.supportsFileAsByteArray()) {
				Path path = report.getReportFile();
				assertTrue(Files.exists(path), "Couldn't find report " + path.toString());
			}

			// System diagram should be in a byte array.  Make sure that the system graph byte array is not null
			// and has data in it.
			if (type == ReportType.SYSTEM_DIAGRAM) {
				// The system diagram must come as a byte array with at least one byte, not as a
				// file path.
				assertTrue(report.supportsFileAsByteArray(), "Missing byte array");
				byte [] binaryFile = report.getFileAsByteArray();
				assertNotNull(binaryFile, "Byte Array is null");
				assertNotEquals(0, binaryFile.length, "Nothing in System Diagram byte array");
			}
		}
		assertTrue(reportsFound.isEmpty(), "Did not find all report types expected.");
	}

	@Test
	void GuidanceThresholdsTest(@TempDir Path tmpDir) throws IOException {
		// Adds a 'GUIDANCE_THRESHOLDS' report, writes and rereads the summary file, then removes the report again
		// and checks the report count after another write and reread.

		final Path runSummaryPath = Paths.get(m_projectPath.toString(), "add/Emulation-HW/SystemDebugger_add_system_2_add/binary_container_1.xclbin.run_summary");
		assertTrue(Files.exists(runSummaryPath), "Couldn't find input run_summary file " + runSummaryPath.toString());
		boolean validate = false;
		final RunSummary summary = new RunSummary(runSummaryPath, validate);
		// The count expected after the add and the reread: the original number of reports plus the
		// one added below.
		int reportCount = summary.getReports().size() + 1;

		// add a new report
		Path projPath = null;
		// If the project folder cannot be resolved to a real path, the test falls back to an
		// absolute normalized path. The threshold file itself is never checked for existence; only
		// its report entry is.
		try {
			projPath = m_projectPath.toRealPath();
		} catch (IOException e) {
			projPath = m_projectPath.toAbsolutePath().normalize();
		}
		Path threshFile = Paths.get(projPath.toString(), "threshold.cfg");
	    summary.addReport(new Report(threshFile, FileType.TEXT, ReportType.GUIDANCE_THRESHOLDS, ""));
		
		// Writing into the JUnit temporary directory leaves the project's run summary unchanged
		// for the other tests.
		final Path newRunSummaryPath = Paths.get(tmpDir.toString(), "binary_container_1.xclbin.run_summary.copy");

		summary.writeSummaryFile(newRunSummaryPath);
		final RunSummary newSummary = new RunSummary(newRunSummaryPath, validate);
		final List<Report> reports = newSummary.getReports();
		assertEquals(reportCount, reports.size());

		// get throws NoSuchElementException when no GUIDANCE_THRESHOLDS report survived the round
		// trip, so that case ends the test before assertNotNull is reached.
		final Optional<Report> rptOpt = reports.stream().filter(r -> r.getReportType() == ReportType.GUIDANCE_THRESHOLDS).findFirst();
		final Report guidanceThreshRpt = rptOpt.get();
		assertNotNull(guidanceThreshRpt);

		// Remove threshold entry now that it's there
		List<Report> newReports = new ArrayList<>();
		for (Report rpt : reports) {
			if (rpt.getReportType() != ReportType.GUIDANCE_THRESHOLDS) {
				newReports.add(rpt);
			}
		}
		newSummary.setReports(newReports);

		final Path newRunSummaryPath2 = Paths.get(tmpDir.toString(), "binary_container_1.xclbin.run_summary.latest");
		newSummary.writeSummaryFile(newRunSummaryPath2);
		final RunSummary finalSummary = new RunSummary(newRunSummaryPath2, validate);
		final List<Report> finalReports = finalSummary.getReports();
		// Back to the original count. For example, 7 reports read become 8 after the add, then 7
		// again after the removal and second round trip.
		reportCount--;
		assertEquals(reportCount, finalReports.size());
	}

        @Test
        void GenerationTest() throws IOException {
		// The same bug-case folder is reached through an OS-specific root, with the sub-path
		// appended the same way on both systems.
		String rootPath = (isWindows() ? "\\\\fileserver.example\\bugcases\\CR" : "/public/bugcases/CR") + "/1078000-1078999/1078309"; 
		boolean validate = false;
		// These four files carry no generation information, so the source must read as UNKNOWN,
		// the PID as 0 and the timestamp as null.
		List<String> oldSummaryFiles = List.of("xclbin.run_summary", "security_camera_demo.xclbin.run_summary", "bad1.ex.run_summary", "bad2.ex.run_summary");
		for (String filename : oldSummaryFiles) {
			Path path = Paths.get(rootPath, filename);
			assertTrue(Files.exists(path), "Couldn't find input run_summary file " + path.toString());
			final RunSummary summary = new RunSummary(path, validate);
			assertEquals(summary.getGenerationSource(), RunSummary.GenSource.UNKNOWN);
			assertEquals(summary.getGenerationPID(), 0L);
			assertNull(summary.getGenerationTimestamp());
		}

		// Two summaries from the same run: one written by the OCL source and one by VP. They must
		// share a PID and have timestamps close together.
		String filename = "Emulation-SW/xclbin.run_summary";
		Path path = Paths.get(rootPath, filename);
		assertTrue(Files.exists(path), "Couldn't find input run_summary file " + path.toString());
		RunSummary summary = new RunSummary(path, validate);
		assertEquals(summary.getGenerationSource(), RunSummary.GenSource.OCL);
		long oclPID = summary.getGenerationPID();
		Date oclTime = summary.getGenerationTimestamp();

		filename = "Emulation-SW/xclbin.ex.run_summary";
		path = Paths.get(rootPath, filename);
		assertTrue(Files.exists(path), "Couldn't find input run_summary file " + path.toString());
		summary = new RunSummary(path, validate);
		assertEquals(summary.getGenerationSource(), RunSummary.GenSource.VP);
		assertEquals(oclPID, summary.getGenerationPID());
		Date vpTime = summary.getGenerationTimestamp();
		
		// 1000 * 60 * 5 = 300000 ms. The two generation timestamps must differ by less than that,
		// in either direction, because of Math.abs.
		long lengthOfRun = 1000L * 60L * 5L; // 5 minutes in ms
		assertTrue(Math.abs(oclTime.getTime() - vpTime.getTime()) < lengthOfRun);
        }

	@Test
	void AIEProfileTest() throws IOException {
		// This tests functionality on a simple example *.run_summary.  It makes sure that reports can be found and each name starts with the datadir
		// (which would be the run_summary's path if it worked).
		Path runSummaryPath = Paths.get(m_dataDir.toString(), "aie_trace_profile.run_summary");
		assertTrue(Files.exists(runSummaryPath), "Couldn't find input run summary file " + runSummaryPath.toString());
		RunSummary summary = new RunSummary(runSummaryPath, false);
		List<Report> reports = summary.getReports();
		// Exactly four reports are expected. Only AIE_PROFILE paths are checked to lie under the
		// data directory; the other paths are just printed.
		assertEquals(4, reports.size(), "Checking read in report count.");
		for (Report report : reports) {
			Path path = report.getReportFile();
			if (report.getReportType() == ReportType.AIE_PROFILE) {
				// A plain string prefix test. It works because m_dataDir is already a real path
				// and the report path is expected to be built from it.
				assertTrue(path.toString().startsWith(m_dataDir.toString()));
			} else {
				System.out.println("reportFilePath is: " + path.toString());
			}
		}
	}

	@Test
	void UnifiedTest() throws IOException {
		// This tests basic GetReport functionality on a unified run_summary file.
		Path runSummaryPath = Paths.get(m_dataDir.toString(), "unified.run_summary");
		assertTrue(Files.exists(runSummaryPath), "Couldn't find input run summary file " + runSummaryPath.toString());
		RunSummary run_sum = new RunSummary(runSummaryPath, false);

		assertEquals(run_sum.getGenerationSource(), RunSummary.GenSource.VP);
		assertEquals(run_sum.getGenerationPID(), 27426);
		assertNotNull(run_sum.getGenerationTimestamp());

		assertEquals(5, run_sum.getReports().size(), "Checking read in report count.");
		// The timestamp must match to the millisecond, not only be non-null.
		assertEquals(new Date(1619485545614L), run_sum.getGenerationTimestamp());
	}

	@Test
	void X86SimTest() throws IOException {
		Path runSummaryPath = Paths.get(m_dataDir.toString(), "x86sim.aierun_summary");
		assertTrue(Files.exists(runSummaryPath), "Couldn't find input run summary file " + runSummaryPath.toString());
		RunSummary run_sum = new RunSummary(runSummaryPath, false);

		assertEquals(run_sum.getGenerationSource(), RunSummary.GenSource.X86SIM);
		assertEquals(run_sum.getGenerationPID(), 2038715);
		assertNotNull(run_sum.getGenerationTimestamp());

		List<Report> reports = run_sum.getReports();
		// Eight reports are expected. The switch below checks file types per report type, and any
		// other report type is ignored by default.
		assertEquals(8, reports.size(), "Checking read in report count.");

		boolean foundJsonFile = false;
		boolean foundDumpDir = false;
		for (Report report : reports) {
			FileType fileType = report.getFileType();
			String message = "Unexpected format found for " + report.getReportFile().toString();
			switch (report.getReportType()) {
				case AIE_GRAPH:
					assertTrue (fileType == FileType.JSON, message);
					break;
				case AIE_COMPILER_WORKDIR:
					// This check has no message, so a failure here does not name the report file.
					assertTrue (fileType == FileType.DIR);
					break;
				case AIE_X86SIM_TRACE:
				case AIE_X86SIM_DEADLOCK_ANALYSIS:
				case SIMULATOR_OUTPUT:
				case RUN_LOG:
					assertTrue (fileType == FileType.TEXT);
					break;
				// The dump report type must appear both as a JSON file and as a directory. Any
				// other file type for a dump fails at once.
				case AIE_X86SIM_DUMP:
					if (fileType == FileType.JSON) {
						foundJsonFile = true;
					} else if (fileType == FileType.DIR) {
						foundDumpDir = true;
					} else {
						fail(message);
					}
					break;
				default:
					break;
			}
		}
		assertTrue (foundJsonFile, "Didn't find JSON dump file");
		assertTrue (foundDumpDir, "Didn't find dump directory");
		
		// Check build step information
		List<BuildStep> buildSteps = run_sum.getBuildSteps();
		// Exactly one build step, the x86 simulator. Its start and end are each checked only to
		// fall after the fixed epoch, not for their order against each other.
		assertEquals(1, buildSteps.size(), "RunSummary should contain a single build step.");
		BuildStep step = buildSteps.get(0);
		assertEquals("x86simulator", step.getName());
		assertEquals(BuildStep.BuildStatus.PASSED, step.getStatus());
		assertNotNull(step.getStartTimestamp());
		Date epoch = new Date (1609459200000L);  // 1/1/2021
		assertTrue(step.getStartTimestamp().after(epoch));
		assertNotNull(step.getEndTimestamp());
		assertTrue(step.getEndTimestamp().after(epoch));
	}

	@Test
	void FlexMLTest() throws IOException {
		Path runSummaryPath = Paths.get(m_dataDir.toString(), "tiny_yolo_v2.flexml_summary");
		assertTrue(Files.exists(runSummaryPath), "Couldn't find input run summary file " + runSummaryPath.toString());
		RunSummary run_sum = new RunSummary(runSummaryPath, false);

		// Check generation info
		assertEquals(run_sum.getGenerationSource(), RunSummary.GenSource.FLEXML);
		assertEquals(run_sum.getGenerationPID(), 159742);
		Date genTS = run_sum.getGenerationTimestamp();
		assertNotNull(genTS);
		Date epoch = new Date (1609459200000L);  // 1/1/2021
		assertTrue(genTS.after(epoch));

		List<Report> reports = run_sum.getReports();
		assertEquals(5, reports.size(), "Checking read in report count.");
		
		// Check reports
		for (Report report : reports) {
			FileType fileType = report.getFileType();
			String message = "Unexpected format found for " + report.getReportFile().toString();

			// All five reports in this summary must be JSON files.
			assertEquals (FileType.JSON, fileType, message);
		}
	}

	@Test
	void ReportFilteringTest() throws IOException {
		Path runSummaryPath = Paths.get(m_dataDir.toString(), "x86sim.aierun_summary");
		assertTrue(Files.exists(runSummaryPath), "Couldn't find input run summary file " + runSummaryPath.toString());
		RunSummary run_sum = new RunSummary(runSummaryPath, false);

		assertEquals(8, run_sum.getReports().size(), "Checking read in report count.");
		// X86SimTest requires one JSON dump and one directory dump in this same file, and the
		// expected count here is 2. So passing FT_UNKNOWN must not narrow the result by file type.
		List<Report> dumpReports = run_sum.getFilteredReports(ReportType.AIE_X86SIM_DUMP, FileType.FT_UNKNOWN);
		assertEquals(2, dumpReports.size(), "Checking filtered report count.");
		// Filtering should leave the summary's own report list unchanged.
		assertEquals(8, run_sum.getReports().size(), "Checking report count after filter call.");
	}

	@Test
	void FlagsTest() throws IOException {
		Path runSummaryPath = Paths.get(m_dataDir.toString(), "LOPTesting.run_summary");
		assertTrue(Files.exists(runSummaryPath), "Couldn't find input run summary file " + runSummaryPath.toString());
		RunSummary run_sum = new RunSummary(runSummaryPath, false);
		// The flags collection must hold exactly one element, "aie", and hasFlag must agree with
		// it.
		assertEquals(run_sum.getFlags().size(), 1);
		assertEquals("aie", run_sum.getFlags().iterator().next(), "Flags field should have a single element of 'aie'");
		assertTrue(run_sum.hasFlag("aie" ));
	}
}
