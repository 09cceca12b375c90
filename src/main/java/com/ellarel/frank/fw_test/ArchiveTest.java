/*
 * Exercises the archiving framework end to end: most tests set ArchiveOptions for an archive (and,
 * when children are included, separate child options), build an Archiver over a summary file, then
 * check that the archive file exists and read it back. Build archives are reopened through
 * BuildSummaryMgr and checked by validateBuildArchive, which reads the logs, the target's reports
 * and, for a binary container, each kernel's reports. Run archives are reopened as RunSummary, and
 * each file-backed report's stream is checked. Inputs come from build outputs under m_projectPath
 * and from a shared bugcase directory fixed when the class loads.
 */
package com.ellarel.frank.fw_test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellarel.frank.frameworks.ArchiveOptions;
import com.ellarel.frank.frameworks.ArchiveOptions.ReportInclusion;
import com.ellarel.frank.frameworks.Archiver;
import com.ellarel.frank.frameworks.BinaryContainer;
import com.ellarel.frank.frameworks.BuildSummary;
import com.ellarel.frank.frameworks.BuildSummaryMgr;
import com.ellarel.frank.frameworks.BuildTarget;
import com.ellarel.frank.frameworks.Kernel;
import com.ellarel.frank.frameworks.Report;
import com.ellarel.frank.frameworks.RunSummary;
import com.ellarel.frank.frameworks.Summary;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchiveTest {

  /** The build outputs under test: -Dfw_test.projectPath names their folder, else the working directory. */
  static Path m_projectPath = Paths.get(System.getProperty("fw_test.projectPath", ""));
  /**
   * Link summary of the hardware-emulation link build. It is resolved against m_projectPath; with
   * the default empty path it stays relative and resolves from the working directory.
   */
  static Path m_linkSummaryPath = Paths.get(m_projectPath.toString(), "add_system_hw_link/Emulation-HW/binary_container_1.xclbin.link_summary");
  /**
   * Run summary from a debugger run of the same project, resolved the same way as
   * m_linkSummaryPath. It feeds the run-summary archive test.
   */
  static Path m_runSummaryPath = Paths.get(m_projectPath.toString(), "add/Emulation-HW/SystemDebugger_add_system_2_add/binary_container_1.xclbin.run_summary");
  /**
   * Root of the shared bugcase inputs, set by the static initializer according to the operating
   * system.
   */
  static Path m_bugcasesPath;
  /**
   * Gates BigWaveformTest and GiantWaveformTest. Both return at once while this is false.
   */
  static boolean m_runBigTests;
    
  /**
   * Matches on a substring of the os.name system property, so any Windows variant name counts. It
   * picks the bugcase root and gates the Windows-only test.
   */
  public static boolean isWindows() {
    return System.getProperty("os.name").contains("Windows");
  }

  static {
    // On Windows the bugcases are reached through a UNC network share; elsewhere through an
    // absolute mount point.
    String bugcasesDirName = (isWindows() ? "\\\\bugcases-host.example\\bugcases\\CR" : "/public/bugcases/CR");
    m_bugcasesPath = Paths.get(bugcasesDirName);
    // These assertions run inside the static initializer. If the directory is missing, the thrown
    // assertion error aborts class initialization, so every test in the class fails, not just
    // those that use bugcases.
    assertTrue(Files.exists(m_bugcasesPath), "Couldn't find bugcases CR directory " + bugcasesDirName);
    assertTrue(Files.isDirectory(m_bugcasesPath), "Directory expected for " + bugcasesDirName);
    
    // Long-running tests are skipped unless this is turned on.
    m_runBigTests = false;
  }
  
  /**
   * Checks that every non-directory report listed on the target can be opened from the archive and
   * yields at least one line. It uses the summary's archive-backed stream rather than the
   * filesystem, so it tests what was packed, not what is on disk.
   */
  void validateBuildTargetReports(BuildSummary summary, BuildTarget target ) throws IOException {
    List<Report> reports = target.getReports();
    for (Report report : reports) {
      // Directory-type reports have no single stream to open, so they are passed over.
      if (report.getFileType() == Report.FileType.DIR) {
        continue;
      }
      Path reportFile = report.getReportFile();
      // Skip guidance reports.
      if (reportFile.toString().endsWith(".guidance.html") || reportFile.toString().endsWith(".guidance.pb")) {
        continue;
      }
      // Try-with-resources closes each archive stream before the next report is opened.
      try (InputStream reportStream = summary.getArchiveStream(reportFile)) {
        assertNotNull(reportStream, "Zip file should contain stream for report " + reportFile.toString());
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(reportStream));) {
          int reportLines = 0;
          // Counts lines only while ready() reports buffered data. For example, a report whose
          // three lines are all available gives a count of 3 and passes; a stream with nothing
          // available gives 0 and fails the assertion below.
          while (bufferedReader.ready()) {
            bufferedReader.readLine();
            ++reportLines;
          }
          assertNotEquals(reportLines, 0, "Report file should not be empty");
        }
      }
    }
  }
  
  /**
   * Reopens a written archive and checks it as a build summary. hasChildren must match how the
   * archive was made: it is passed to getSummaryFromArchive, and when true the target is required
   * to be a binary container whose kernels are also checked.
   */
  void validateBuildArchive(Path archive, boolean hasChildren) throws IOException {
    BuildSummaryMgr buildSummaryMgr = new BuildSummaryMgr();
    // A fresh BuildSummaryMgr is used for each call, so no state carries over between the first
    // and second validation in the relocation test.
    BuildSummary summary = buildSummaryMgr.getSummaryFromArchive(archive, hasChildren);
    assertTrue(summary.isArchivedSummary(), "Archive reports being an archive after read.");

    // Verify we have log streams.
    List<Path> logs = summary.getLogs();
    // Each log named in the summary must exist as a stream inside the archive; its lines are read
    // and discarded.
    for (Path logPath : logs) {
      try (InputStream logStream = summary.getArchiveStream(logPath)) {
        assertNotNull(logStream, "Zip file should contain stream for log " + logPath.toString());
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(logStream));) {
          while (bufferedReader.ready()) {
            bufferedReader.readLine();
          }
        }
      }
    }
    
    // Verify we have reports and that we can read them.
    BuildTarget target = summary.getBuildTarget();
    assertNotNull(target, "Archive should have a target of some sort");
    // The top-level target's reports are validated whether or not children were archived.
    validateBuildTargetReports(summary, target);
    if (!hasChildren) {
      return;
    }
    // This type assertion runs before the cast below. A wrong target type therefore fails as a
    // readable assertion instead of a ClassCastException.
    assertEquals(target.getType(), BuildTarget.BuildTargetType.BINARY_CONTAINER);
    BinaryContainer binaryContainer = (BinaryContainer) target;
    // Each kernel is itself a BuildTarget, so the same report check is reused for the child level.
    for (Kernel kernel : binaryContainer.getKernels()) {
      validateBuildTargetReports(summary, kernel);
    }
  }
  
  @Test
  void Childless_ArchiveTest(@TempDir Path temporaryFolder) throws IOException {
    // The archive path sits inside the test's own TempDir. The following assertion confirms
    // nothing was left there beforehand.
    Path archivePath = Paths.get(temporaryFolder.toString(), "Childless_ArchiveTest" + ".archive");
    assertFalse(Files.exists(archivePath), "TempDir should have given a clean slate");

    // Passing false disables children, so getChildOptions is expected to return null; only the
    // top-level options are configured.
    ArchiveOptions options = new ArchiveOptions(false);
    assertFalse(options.includeChildren());
    options.setIncludeLogs(true);
    options.setReportInclusion(ReportInclusion.ALL);
    options.setIncludeInputs(true);
    options.setIncludeOutputs(false);
    ArchiveOptions childOptions = options.getChildOptions();
    assertNull(childOptions, "Child options when not including children");
    Archiver archiver =
        new Archiver(m_linkSummaryPath, options, archivePath);
    // A link summary input is expected to be classified as a build summary.
    assertEquals(Archiver.InputType.BUILD_SUMMARY, archiver.getInputType());
    
    // Create and verify zip file.
    assertTrue(Files.exists(archivePath), "Output file should exist");

    // false matches the childless options, so only the top-level target's reports are checked.
    validateBuildArchive(archivePath, false); 
  }

  @Test
  void Family_ArchiveTest(@TempDir Path temporaryFolder) throws IOException {
    Path archivePath = Paths.get(temporaryFolder.toString(), "Family_ArchiveTest" + ".archive");
    assertFalse(Files.exists(archivePath), "TempDir should have given a clean slate");

    // Passing true enables children, and getChildOptions returns a separate options object. That
    // object is configured explicitly below rather than relying on the parent's settings.
    ArchiveOptions options = new ArchiveOptions(true);
    assertTrue(options.includeChildren());
    options.setIncludeLogs(true);
    options.setReportInclusion(ReportInclusion.ALL);
    options.setIncludeInputs(true);
    options.setIncludeOutputs(false);
    ArchiveOptions childOptions = options.getChildOptions();
    childOptions.setIncludeLogs(true);
    childOptions.setReportInclusion(ReportInclusion.ALL);
    childOptions.setIncludeInputs(true);
    Archiver archiver =
        new Archiver(m_linkSummaryPath, options, archivePath);
    
    // Create and verify zip file.
    assertTrue(Files.exists(archivePath), "Output file should exist");

    validateBuildArchive(archivePath, true); 

    // Make sure we are relocatable by moving an archive.
    assertTrue(new File(temporaryFolder.toString()+"/sub/dir").mkdirs(), "Create subdirectory for archive move");
    Path moveTarget = Paths.get(temporaryFolder.toString(), "/sub/dir/MoveAfterCreateFamily" + ".archive");
    // Moving the archive after it is built and validating it again checks that reading it does not
    // depend on the location it was written to.
    Files.move(archivePath,moveTarget);
    
    validateBuildArchive(moveTarget, true);   
  }
  
  /**
   * This tests for relocated links from relocated xclbins. Since the xclbin in
   * the link is also the xclbin given on the command line, it should still
   * resolve.
   */
  @Test
  void RelocatedFamilyTest(@TempDir Path temporaryFolder) throws IOException {
    // Directory entries come before the files inside them. Files.copy on a directory creates only
    // an empty directory, so this order makes each parent exist before its children are copied
    // into it.
    String copyFiles[] = {
        "binary_container_1.xclbin.link_summary",
        "binary_container_1.xclbin.info",
        "binary_container_1-link.cfg",
        "guidance.html",
        "guidance.pb",
        "binary_container_1.build",
        "binary_container_1.build/link",
        "binary_container_1.build/link/link.steps.log",
        "binary_container_1.build/link/int",
        "binary_container_1.build/link/int/systemDiagramModel.json",
        "binary_container_1.build/link/int/systemDiagramModelSlrBaseAddress.json",
        "binary_container_1.build/link/int/binary_container_1_xml.rtd",
        "binary_container_1.build/link/int/binary_container_1.gpp_so.log",
        "binary_container_1.build/link/vivado",
        "binary_container_1.build/link/vivado/vpl",
        "binary_container_1.build/link/vivado/vpl/vivado.log",
        "binary_container_1.build/logs",
        "binary_container_1.build/logs/optraceViewer.html",
        "binary_container_1.build/reports",
        "binary_container_1.build/reports/link",
        "binary_container_1.build/reports/link/system_estimate_binary_container_1.xtxt"
    };
    // Sources are taken relative to the folder holding the project's link summary, and the same
    // relative layout is recreated under the TempDir.
    String baseDirName =  m_linkSummaryPath.getParent().toString();
    String tmpDirName =  temporaryFolder.toString();
    for (String copyFile : copyFiles) {
      Path from = Paths.get(baseDirName, copyFile);
      assertTrue(Files.exists(from), "Couldn't find input to copy " + from.toString());
      Path to = Paths.get(tmpDirName, copyFile);
      Files.copy(from, to);
    }
    // The copied link summary, not the original, is archived, so any references it holds must
    // still resolve from the new location.
    Path linkSummaryPath = Paths.get(temporaryFolder.toString(), "binary_container_1.xclbin.link_summary");
    assertTrue(Files.exists(linkSummaryPath), "Couldn't find input link_summary file " + linkSummaryPath.toString());
    Path archivePath = Paths.get(temporaryFolder.toString(), "RelocatedFamilyTest" + ".archive");
    assertFalse(Files.exists(archivePath), "TempDir should have given a clean slate");

    ArchiveOptions options = new ArchiveOptions(true);
    assertTrue(options.includeChildren());
    options.setIncludeLogs(true);
    options.setReportInclusion(ReportInclusion.ALL);
    options.setIncludeInputs(true);
    options.setIncludeOutputs(false);
    ArchiveOptions childOptions = options.getChildOptions();
    childOptions.setIncludeLogs(true);
    childOptions.setReportInclusion(ReportInclusion.ALL);
    childOptions.setIncludeInputs(true);
    Archiver archiver =
        new Archiver(linkSummaryPath, options, archivePath);
    
    // Create and verify zip file.
    assertTrue(Files.exists(archivePath), "Output file should exist");

    // Validated with children, like the in-place family test.
    validateBuildArchive(archivePath, true);  
  }
  
  @Test
  void RunSummary_ArchiveTest(@TempDir Path temporaryFolder) throws IOException {
    Path archivePath = Paths.get(temporaryFolder.toString(), "RunSummary_ArchiveTest" + ".archive");
    assertFalse(Files.exists(archivePath), "TempDir should have given a clean slate");

    ArchiveOptions options = new ArchiveOptions(false);
    assertFalse(options.includeChildren());
    options.setIncludeLogs(true);
    options.setReportInclusion(ReportInclusion.ALL);
    options.setIncludeInputs(true);
    options.setIncludeOutputs(false);
    ArchiveOptions childOptions = options.getChildOptions();
    assertNull(childOptions, "Child options when not including children");
    Archiver archiver =
        new Archiver(m_runSummaryPath, options, archivePath);
    // A run summary input is expected to be classified as the run-summary input type rather than a
    // build summary.
    assertEquals(Archiver.InputType.XRT_RUN_SUMMARY, archiver.getInputType());

    // Create and verify zip file.
    assertTrue(Files.exists(archivePath), "Output file should exist");

    // The archive is reopened directly as a RunSummary in archive-file mode, not through
    // BuildSummaryMgr.
    RunSummary summary = new RunSummary(Summary.SourceMode.ARCHIVE_FILE, archivePath, null, false); 
    assertTrue(summary.isArchivedSummary(), "Archive reports being an archive after read.");
    List<Report> reports = summary.getReports();
    for (Report report : reports) {
      // Reports that can supply their content as a byte array are skipped; only file-backed
      // reports are opened from the archive.
      if (report.supportsFileAsByteArray()) {
        continue;
      }
      Path reportFile = report.getReportFile();
      assertNotNull(reportFile, "Non-byte-array report should have a file Path");
      try (InputStream reportStream = summary.getArchiveStream(reportFile)) {
        assertNotNull(reportStream, "Zip file should contain stream for " + reportFile.toString());
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(reportStream));) {
          // Lines are read and discarded, which exercises the stream; unlike the build-report
          // check, no line count is asserted.
          while (bufferedReader.ready()) {
            bufferedReader.readLine();
          }
        }
      }
    }
  }

  @Test
  void AIECompiler_ArchiveTest(@TempDir Path temporaryFolder) throws IOException {
    // Input is an AIE compiler summary from the shared bugcase directory. The test itself only
    // exercises the options.
    Path summary = Paths.get(m_bugcasesPath.toString(), "1059000-1059999/1059644/TEST_WORK_lnx64/Work/graph.aiecompile_summary");
    assertTrue(Files.exists(summary), "Couldn't find input aiecompile_summary file.");
    Path archivePath = Paths.get(temporaryFolder.toString(), "AIECompiler" + ".archive");
    assertFalse(Files.exists(archivePath), "TempDir should have given a clean slate");

    ArchiveOptions options = new ArchiveOptions(false);
    assertFalse(options.includeChildren());
    options.setIncludeLogs(true);
    options.setReportInclusion(ReportInclusion.ALL);
    options.setIncludeInputs(true);
    options.setIncludeOutputs(false);
    ArchiveOptions childOptions = options.getChildOptions();
    assertNull(childOptions, "Child options when not including children");
    // Checks the default for directory inclusion, then that the setter changes it.
    assertFalse(options.includeDirectories(), "includeDirectories default should be true");
    options.setIncludeDirectories(true);
    assertTrue(options.includeDirectories(), "includeDirectories should now be true");
  }

  @Test
  void BigWaveformTest(@TempDir Path temporaryFolder) throws IOException {
    if (!m_runBigTests) {
      return;
    }
    // A run summary from the bugcase directory is archived in place, with a large waveform among
    // its outputs.
    Path runSummary = Paths.get(m_bugcasesPath.toString(), "1059000-1059999/1059292/bugcase/krnl_vadd.xclbin.run_summary");
    assertTrue(Files.exists(runSummary), "Couldn't find input " + runSummary);
    
    Path archivePath = Paths.get(temporaryFolder.toString(), "cr1059202" + ".archive");
    assertFalse(Files.exists(archivePath), "TempDir should have given a clean slate");
    ArchiveOptions options = new ArchiveOptions(false);
    assertFalse(options.includeChildren());
    options.setIncludeLogs(true);
    options.setReportInclusion(ReportInclusion.ALL);
    options.setIncludeInputs(true);
    options.setIncludeOutputs(false);
    Archiver archiver =
        new Archiver(runSummary, options, archivePath);
    assertTrue(Files.exists(archivePath), "Output file should exist");

    // Minimal verification - open and read outer reports.
    RunSummary summary = new RunSummary(Summary.SourceMode.ARCHIVE_FILE, archivePath, null, false); 
    assertTrue(summary.isArchivedSummary(), "Archive reports being an archive after read.");
    List<Report> reports = summary.getReports();
    for (Report report : reports) {
      if (report.supportsFileAsByteArray()) {
        continue;
      }
      Path reportFile = report.getReportFile();
      assertNotNull(reportFile, "Non-byte-array report should have a file Path");
      try (InputStream reportStream = summary.getArchiveStream(reportFile)) {
        assertNotNull(reportStream, "Zip file should contain stream for " + reportFile.toString());
      }
    }
  }

  @Test
  void GiantWaveformTest(@TempDir Path temporaryFolder) throws IOException {
    if (!m_runBigTests) {
      return;
    }
    
    // Copy out a representative set of inputs, then build a large waveform file from the trace.
    Path bugcaseDir = Paths.get(m_bugcasesPath.toString(), "1059000-1059999/1059292/bugcase");
    assertTrue(Files.exists(bugcaseDir), "Couldn't find input directory " + bugcaseDir);
    String srcDirName =  bugcaseDir.toString();
    String copyFiles[] = {
        "krnl_vadd.xclbin.run_summary",
        "ellarel_u200_xdma_201830_2-0-krnl_vadd.wcfg",
        "profile_kernels.csv",
        "timeline_kernels.csv",
        "profile_summary.csv",
        "timeline_trace.csv"
    };
    // The working copy is placed in a temporary directory under the current working directory
    // instead of the JUnit TempDir. That is why it is deleted explicitly at the end.
    Path tempDirParent = Paths.get(".");
    Path tempDir = Files.createTempDirectory(tempDirParent, "GWT");
    String tmpDirName =  tempDir.toString();
    for (String copyFile : copyFiles) {
      Path from = Paths.get(srcDirName, copyFile);
      Path to = Paths.get(tmpDirName, copyFile);
      Files.copy(from, to);
    }
    // The trace file is read whole into memory so it can be written repeatedly.
    byte traceBytes[] = Files.readAllBytes(Paths.get(tmpDirName, "timeline_trace.csv"));
    Path wdbFile = Paths.get(tmpDirName, "ellarel_u200_xdma_201830_2-0-krnl_vadd.wdb");
    try (FileOutputStream traceFileStream = new FileOutputStream(wdbFile.toString())) {
      // Writes the trace 30 times to make a large .wdb file under the name the copied wcfg uses.
      // For example, a 2 MB trace gives a file of about 60 MB.
      for (int i = 0; i < 30; i++) {
        traceFileStream.write(traceBytes);
      }
    } catch (IOException ioException) {
      // Turns a write failure into a test failure carrying the exception text, instead of an
      // IOException escaping the test.
      assertTrue(false, "Failed to generated waveform file for test. Exception: " + ioException);
    }
    assertTrue(Files.exists(wdbFile), "Failed to generate file " + wdbFile.toString());
    Path archive = Paths.get(tmpDirName, "bigWaveform.archive");
    ArchiveOptions options = new ArchiveOptions(false);
    assertFalse(options.includeChildren());
    options.setIncludeLogs(true);
    options.setReportInclusion(ReportInclusion.ALL);
    options.setIncludeInputs(true);
    options.setIncludeOutputs(false);
    // The run summary inside the working copy is archived, so it sees the generated waveform
    // beside it.
    Path runSummary = Paths.get(tmpDirName, "krnl_vadd.xclbin.run_summary");
    Archiver archiver =
        new Archiver(runSummary, options, archive);
    assertTrue(Files.exists(archive), "Output file should exist");

    RunSummary summary = new RunSummary(Summary.SourceMode.ARCHIVE_FILE, archive, null, false); 
    assertTrue(summary.isArchivedSummary(), "Archive reports being an archive after read.");
    List<Report> reports = summary.getReports();
    for (Report report : reports) {
      if (report.supportsFileAsByteArray()) {
        continue;
      }
      Path reportFile = report.getReportFile();
      assertNotNull(reportFile, "Non-byte-array report should have a file Path");
      try (InputStream reportStream = summary.getArchiveStream(reportFile)) {
        assertNotNull(reportStream, "Zip file should contain stream for " + reportFile.toString());
      }
    }   
    // Reverse order sorts children before their parent directories. Each file is deleted before
    // the directory that holds it, because File.delete fails on a non-empty directory.
    try (Stream<Path> walk = Files.walk(tempDir)) {
      walk.sorted(Comparator.reverseOrder())
      .map(Path::toFile)
      .forEach(File::delete);
    }
   }

  /**
   * Sets up link archive options that include directories of inner archives.
   */
  @Test
  void LinkAIE_ArchiveTest(@TempDir Path temporaryFolder) throws IOException {
    // A link summary from the bugcase directory involving AIE, used with children enabled.
    Path summary = Paths.get(m_bugcasesPath.toString(), "1080000-1080999/1080029/bugcase/sys_lab8_12_ts1_gmio.xclbin.link_summary");
    assertTrue(Files.exists(summary), "Couldn't find input file: " + summary.toString());
    Path archivePath = Paths.get(temporaryFolder.toString(), "LinkAIE_ArchiveTest" + ".archive");
    assertFalse(Files.exists(archivePath), "TempDir should have given a clean slate");

    ArchiveOptions options = new ArchiveOptions(true);
    options.setIncludeLogs(true);
    options.setReportInclusion(ReportInclusion.ALL);
    options.setIncludeInputs(true);
    options.setIncludeOutputs(false);
    ArchiveOptions childOptions = options.getChildOptions();
    childOptions.setIncludeLogs(true);
    childOptions.setReportInclusion(ReportInclusion.ALL);
    childOptions.setIncludeInputs(true);
    // Directory inclusion is turned on only for the child options; the top-level options keep
    // their default.
    childOptions.setIncludeDirectories(true);
  }

  @Test
  void CR_1083709Test(@TempDir Path temporaryFolder) throws IOException {
    // Only runs on Windows.
    if (!isWindows()) {
      return;
    }
    // Reads an archive already stored in the bugcase directory, so this test covers reading only,
    // not archive creation.
    Path archivePath = Paths.get(m_bugcasesPath.toString(), "1083000-1083999/1083709/binary_container_1.xclbin.run_summary.archive");
    assertTrue(Files.exists(archivePath), "Couldn't find input file: " + archivePath.toString());

    // Uses the same reopen-and-open-streams check as the run-summary tests, against an archive
    // reached through the Windows share path.
    RunSummary summary = new RunSummary(Summary.SourceMode.ARCHIVE_FILE, archivePath, null, false); 
    assertTrue(summary.isArchivedSummary(), "Archive reports being an archive after read.");
    List<Report> reports = summary.getReports();
    for (Report report : reports) {
      if (report.supportsFileAsByteArray()) {
        continue;
      }
      Path reportFile = report.getReportFile();
      assertNotNull(reportFile, "Non-byte-array report should have a file Path");
      try (InputStream reportStream = summary.getArchiveStream(reportFile)) {
        assertNotNull(reportStream, "Zip file should contain stream for " + reportFile.toString());
      }
    }   
  }
  
}
