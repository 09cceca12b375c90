/*
 * Tests a build-summary reader against summary files. Some are completed files from a project
 * folder or the data directory; others are byte prefixes copied into a temporary folder to look
 * like a build still being written. The static validators chain: validateAnyBS checks the summary,
 * then validateBuildTarget, then validateBinaryContainer or validateKernel depending on the target
 * type, each of which calls validateReport. The data directory (resolved at class load) and the
 * project path (from a system property) are static state shared by all tests. Each test calls
 * readSummary on a fresh BuildSummary before querying it.
 */
package com.ellarel.frank.fw_test;

import com.ellarel.frank.frameworks.BinaryContainer;
import com.ellarel.frank.frameworks.BuildStep;
import com.ellarel.frank.frameworks.BuildStep.BuildStatus;
import com.ellarel.frank.frameworks.BuildStep.IniFile;
import com.ellarel.frank.frameworks.BuildSummary;
import com.ellarel.frank.frameworks.BuildTarget;
import com.ellarel.frank.frameworks.BuildTarget.BuildTargetType;
import com.ellarel.frank.frameworks.DummyTarget;
import com.ellarel.frank.frameworks.Kernel;
import com.ellarel.frank.frameworks.Kernel.OriginType;
import com.ellarel.frank.frameworks.Report;
import com.ellarel.frank.frameworks.Report.FileType;
import com.ellarel.frank.frameworks.Summary.SourceMode;

import static com.ellarel.frank.frameworks.BuildStep.BuildStatus.FAILED;
import static com.ellarel.frank.frameworks.BuildStep.BuildStatus.IDLE;
import static com.ellarel.frank.frameworks.BuildStep.BuildStatus.PASSED;
import static com.ellarel.frank.frameworks.BuildStep.BuildStatus.RUNNING;
import static com.ellarel.frank.frameworks.BuildTarget.BuildTargetType.BINARY_CONTAINER;
import static com.ellarel.frank.frameworks.BuildTarget.BuildTargetType.KERNEL;
import static com.ellarel.frank.frameworks.Report.FileType.FT_UNKNOWN;
import static com.ellarel.frank.frameworks.Report.FileType.TEXT;
import static com.ellarel.frank.frameworks.Report.ReportType.GLOBAL_RULECHECK_GUIDANCE;
import static com.ellarel.frank.frameworks.Report.ReportType.GLOBAL_SYSTEM_ESTIMATE;
import static com.ellarel.frank.frameworks.Report.ReportType.GUIDANCE_THRESHOLDS;
import static com.ellarel.frank.frameworks.Report.ReportType.KERNEL_HLS_CSYNTH;
import static com.ellarel.frank.frameworks.Report.ReportType.RT_UNKNOWN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BuildSummaryTest {
   /**
    * Resolved data directory holding the checked-in summary files; it is set once by the static
    * block below and read by the tests that build their inputs from it.
    */
   static Path m_dataDir = null;
   static {
      // The relative path resolves against the JVM working directory, so the tests must be
      // launched from the folder that contains test/frameworks/data.
      m_dataDir = Paths.get("test/frameworks/data");
      // Printed before resolution so the attempted location appears in the output even when
      // resolving fails below.
      System.out.println("Static initialization reports m_dataDir is: " + m_dataDir.toAbsolutePath().toString());
      try {
         // toRealPath needs the folder to exist and follows links, so a missing folder raises
         // IOException here. Calling fail inside a static initializer aborts class initialization,
         // so no test in the class runs.
         m_dataDir = m_dataDir.toRealPath();
      } catch (IOException e){
         fail("Could not get resolved path to data. Tried " + m_dataDir.toString());
      }
      assertNotNull(m_dataDir, "Couldn't create data directory path for testing");
      assertTrue(Files.exists(m_dataDir), "Couldn't find data directory " + m_dataDir.toString());
      assertTrue(Files.isDirectory(m_dataDir), "Directory expected for " + m_dataDir.toString());
   }
   /**
    * The build outputs under test: -Dfw_test.projectPath names their folder, else the working
    * directory.
    */
   static Path m_projectPath = Paths.get(System.getProperty("fw_test.projectPath", ""));
   /**
    * Returns true when the os.name system property contains "Windows".
    */
   public static boolean isWindows() {
      return System.getProperty("os.name").contains("Windows");
   }

   /**
    * Checks one report: a non-empty path and known report and file types. When forKernel is set it
    * also requires a kernel name. checkFiles additionally requires the report file to exist on
    * disk; tests pass false when the summary's outputs are not present.
    */
   static void validateReport(Report rpt, boolean forKernel, boolean checkFiles) {
      assertNotNull(rpt, "Report object");
      Path file = rpt.getReportFile();
      assertNotEquals("",   file.toString(), "Report file path");
      System.out.printf("Validating Report '%s'%n", file.toString());
      if (checkFiles) {
         assertTrue(Files.exists(file));
      }
      assertNotEquals(RT_UNKNOWN, rpt.getReportType(), "Report ReportType should never be RT_UNKNOWN");
      assertNotEquals(FT_UNKNOWN,   rpt.getFileType(), "Report FileType should never be UNKNOWN");
      // The system-estimate and rulecheck-guidance report types are exempt, so a kernel's report
      // list may carry them without a kernel name.
      if (forKernel && rpt.getReportType() != GLOBAL_SYSTEM_ESTIMATE && rpt.getReportType() != GLOBAL_RULECHECK_GUIDANCE) {
         assertNotEquals("", rpt.getKernelName(), "Report " + file.toString() + " for kernel, kernel name");
      }
   }
   /**
    * Checks a target's name, type, output file and status, that it was read from the expected
    * summary file, and that its reports and logs are valid. partial flips the status rule: a
    * truncated summary may not report FAILED or PASSED, and a completed one may not report IDLE or
    * RUNNING.
    */
   static void validateBuildTarget(BuildTarget bt, String xpPath, boolean checkFiles, boolean partial) {
      assertNotNull(bt, "BuildTarget object");
      assertNotEquals("", bt.getName(), "BuiltTarget name");
      System.out.printf("Validating BuiltTarget '%s'%n", bt.getName());
      assertNotEquals(BuildTargetType.UNKNOWN, bt.getType(), "BuildTarget type should never be UNKNOWN");
      File file = bt.getFile();
      assertNotNull(file,   "BuiltTarget file (compile object or link outout)");
      assertNotEquals("",   file.toString(), "BuiltTarget file (compile object or link outout)");
      if (checkFiles) {
         assertTrue(Files.exists(file.toPath()));
      }
      BuildStatus stat = bt.getStatus();
      assertNotEquals(BuildStatus.UNKNOWN, stat, "BuildTarget status should never be UNKNOWN");
      if (partial) {
         assertNotEquals(FAILED, stat, "BuildTarget status for partial file");
         assertNotEquals(PASSED, stat, "BuildTarget status for partial file");
      } else {
         assertNotEquals(IDLE, stat, "BuildTarget status for completed run");
         assertNotEquals(RUNNING, stat, "BuildTarget status for completed run");
      }
      // xpPath is the path string the test gave the reader. isSameFile compares file identity, so
      // relative and absolute spellings of the same summary both pass. An IOException, such as a
      // missing file when the paths differ, fails the test.
      Path xpPathPath = Paths.get(xpPath);
      Path btPath = bt.getBuildSummaryFile().toPath();
      try {
         assertTrue(Files.isSameFile(xpPathPath, btPath), "File reported by BuildTarget doesn't match that supplied to test");
      } catch (IOException e) {
         fail("ERROR: Trying to compare BuildTarget file, caught exception: " + e);
      }
      if (checkFiles) {
         assertTrue(Files.exists(xpPathPath));
      }
      // validate reports and logs
      List<Report> reports = bt.getReports();
      // Currently, we don't generate any reports for a build that fails to run v++ compile
      if (stat != FAILED) {
         assertNotEquals(0, reports.size(), "BuildTarget number of reports.");
      }
      bt.getNonDuplicateReports();
      for (Report rpt : reports) {
         // Only KERNEL targets impose the kernel-name rule on their reports; binary-container
         // reports are checked without it.
         validateReport(rpt, bt.getType()==BuildTarget.BuildTargetType.KERNEL, checkFiles);
      }
      List<Path> logs = bt.getLogs();
      for (Path log: logs)   {
         System.out.printf("Found log file: %s%n", log.toString());
         if (checkFiles) {
            assertTrue(Files.exists(log));
         }
      }
   }
   /**
    * Checks the kernel's name, a non-empty source list, a known origin, and its reports and logs.
    * With fullCheck it also exercises getFilteredReports, treating RT_UNKNOWN and FT_UNKNOWN as
    * wildcards: both wildcards must return every report, the synthesis type alone exactly 2, and
    * synthesis plus TEXT exactly 1. So a full check assumes the kernel has two synthesis reports,
    * one of them text.
    */
   static void validateKernel(Kernel kernel, boolean fullCheck, boolean checkFiles) {
      assertNotNull(kernel, "Kernel object");
      assertNotEquals("", kernel.getName(), "Kernel name");
      System.out.printf("Validating kernel '%s'%n", kernel.getName());
      Path[] sourcePaths = kernel.getSources();
      assertNotEquals(0, sourcePaths.length, "Kernel number of source files.");
      for (Path src: sourcePaths) {
         if (checkFiles) {
            assertTrue(Files.exists(src));
         }
      }
      assertNotEquals(OriginType.UNKNOWN, kernel.getOrigin());
      List<Report> reports = kernel.getReports();
      for (Report rpt: reports) {
         // Kernel reports always get the kernel-name rule, whatever target type owns the kernel.
         validateReport(rpt, true, checkFiles);
      }
      List<Path> logs = kernel.getLogs();
      for (Path log: logs)   {
         if (checkFiles) {
            assertTrue(Files.exists(log));
         }
      }
      if (!fullCheck) {
         return;
      }
      List<Report> filteredReports = kernel.getFilteredReports(RT_UNKNOWN, FileType.FT_UNKNOWN);
      assertEquals(reports.size(), filteredReports.size(), "Kernel reports filtered with wildcards.");
      filteredReports = kernel.getFilteredReports(KERNEL_HLS_CSYNTH, FileType.FT_UNKNOWN);
      assertEquals(2, filteredReports.size(), "Kernel CSYNTH reports.");
      filteredReports = kernel.getFilteredReports(KERNEL_HLS_CSYNTH, FileType.TEXT);
      assertEquals(1, filteredReports.size(), "Kernel CSYNTH TEXT report.");
   }
   /**
    * Validates each kernel in a container and requires a compute-unit count other than -1 or 0,
    * plus a non-null list of unit names. The final assertion pins -1 as what getComputeUnitCount
    * returns for a kernel name it does not know.
    */
   static void validateBinaryContainer(BinaryContainer bc, boolean fullCheck, boolean checkFiles) {
      assertNotNull(bc, "BinaryContainer object");
      assertNotEquals("", bc.getName(), "BinaryContainer name");
      System.out.printf("Validating binary container '%s'.%n", bc.getName());
      // Validate that the kernel summaries were read and instantiated
      System.out.printf("Validating binary container kernels.%n");
      List<Kernel> kernels = bc.getKernels();
      assertNotEquals(0, kernels.size(), "BinaryContainer number of kernels.");
      for (Kernel k: kernels) {
         validateKernel(k, fullCheck, checkFiles);
         String kernelName = k.getName();
         // Counts are looked up by kernel name, so they rely on the name getName returned just
         // above.
         int cuCount = bc.getComputeUnitCount(kernelName);
         assertNotEquals(-1, cuCount, "Compute unit count for kernel " + kernelName);
         assertNotEquals(0, cuCount, "Compute unit count for kernel " + kernelName);
         List<String> cuNames = bc.getComputeUnitNames(kernelName);
         assertNotNull(cuNames, "List of CU names should be valid");
         for (String cuName : cuNames) {
            System.out.println("Found compute unit name: " + cuName);
         }
      }
      // Check that we can get the number of CU's for a nonexisting kernel 
      assertEquals(-1, bc.getComputeUnitCount("NotARealKernel"), "Compute unit count for invalid kernel");
   }
   /**
    * Counts exact "--config" tokens in the step's arguments and requires the same number of parsed
    * ini files. For example, args [--config, a.ini, --config, b.ini] give 2; a single token such
    * as --config=a.ini is not counted.
    */
   static void validateVppBuildStep(BuildStep step) {
      assertNotNull(step, "BuildSummary v++ build step");
      // TODO - Validate what information we should have and whether it is consistent
      // with what we parse out of other parts of the file, e.g. --sp or --connectivity_sp
      int iniCount = 0; // number of config ini files given to command line
      for (String arg: step.getArgs()) {
         if (arg.equals("--config")) {
            ++iniCount;
         }
      }
      List<IniFile> iniFiles = step.getIniFiles();
      assertEquals(iniCount, iniFiles.size(), "Command line ini files and files reported");
      for (IniFile inf: iniFiles) {
         // Reads the IniFile fields directly; the content is printed as is, with no newline added
         // after it.
         System.out.println("Found file: " + inf.m_file.toString() + " with content:");
         System.out.print(inf.m_content);
      }
   }
   /**
    * Top-level check for any summary. expectedCurrentStep doubles as the partial flag: null means
    * a completed file, any other value a partial one, and an empty string accepts any current step
    * name. The target is validated first, then the top-level step lookups, then the failed-step or
    * current-step rules. Only a completed, non-failed summary without the aiesim step and outside
    * the package flow reaches the substep and duration checks.
    */
   static void validateAnyBS(BuildSummary bs, String xpPath, boolean fullCheck, boolean checkFiles, String expectedCurrentStep) {
      boolean currentBS = (expectedCurrentStep != null);
      assertNotNull(bs, "BuildSummary object");
      assertTrue(bs.hasMetaData(), "BuildSummary has meta data");
      System.out.printf("Validating build summary '%s'.%n", bs.getBuildSummaryFile().toString());
      BuildTarget bt = bs.getBuildTarget();
      validateBuildTarget(bt, xpPath, checkFiles, currentBS);
      int numSubsteps = 0;
      // Dispatches on the target type; an unknown type, or an unknown build flow for a container,
      // fails the test.
      if (bt.getType() == BINARY_CONTAINER) {
         System.out.printf("Build summary contains a binary container.%n");
         BinaryContainer bc = (BinaryContainer) bt;
         if (bs.getBuildFlow().equals("BF_LINK")) {
            validateBinaryContainer(bc, fullCheck, checkFiles);
         }
         else if (bs.getBuildFlow().equals("BF_PACKAGE")) {
            // The package flow counts its input container as a substep, so numSubsteps is nonzero
            // and the substep block at the end is skipped.
            ++numSubsteps; // Expect an input binary container
            bc.getInputBinaryContainer();
         } else {
            fail("Unrecognized BuildFlow " + bs.getBuildFlow() + " for BinaryContainer target");
         }
      } else if (bt.getType() == KERNEL) {
         System.out.printf("Build summary contains a kernel.%n");
         // Kernels are always fully checked here regardless of the caller's fullCheck, so the
         // filtered-report counts in validateKernel apply to every kernel summary.
         validateKernel((Kernel)bt, true, checkFiles);
      } else {
         fail("Unrecognized BuildTargetType for " + xpPath);
      }
      // Results depend on whether this is for AI Engine or kernel flow
      boolean hasVppStep = false;
      boolean hasAiecompilerStep = false;
      boolean hasAiesimStep = false;
      // Lookups by name return null when no step matches, as the assertion with a made-up name
      // below confirms.
      BuildStep vppStep = bs.getBuildStepByName("v++");
      BuildStep aiecompilerStep = bs.getBuildStepByName("aiecompiler");
      BuildStep aiesimStep = bs.getBuildStepByName("aiesim");

      if (vppStep != null) {
         hasVppStep = true;
      }
      if (aiecompilerStep != null) {
         hasAiecompilerStep = true;
      }
      if (aiesimStep != null) {
         hasAiesimStep = true;
      }

      // Passes only when exactly one lookup found a step. With one found the expression is true.
      // With two it is false. With all three, a^b^c is true and the last term is true, so the
      // result is false. With none it is false.
      assertTrue(hasVppStep ^ hasAiecompilerStep ^ hasAiesimStep ^ ((hasVppStep && hasAiecompilerStep && hasAiesimStep)), "Should have v++, aiecompiler, or aiesim build step");
      if (vppStep != null) {
         validateVppBuildStep(vppStep);
      }
      assertNull(bs.getBuildStepByName("notARealStep"), "BuildSummary invalid build step");
      // Test the common information
      BuildStep bstep = null;
      // A failed target ends validation once a failed step is found; the current-step and duration
      // rules do not apply to it.
      if (bt.getStatus() == BuildStatus.FAILED) {
         bstep = bs.getFailedStep();
         assertNotNull(bstep, "BuildTarget reports failure, but there is no failed step.");
         System.out.println("BuildSummary failed step is " + bstep.getName());
         return;
      }
      // Otherwise, check for steps / substeps appropriate to the platform
      bstep = bs.getCurrentBuildStep();
      // Partial summaries stop after the current-step check, since their timing and substeps are
      // incomplete.
      if (currentBS) {
         assertNotNull(bstep, "Partial BuildSummary should have a current step");
         if (expectedCurrentStep != null && !expectedCurrentStep.equals("")) {
            assertEquals(expectedCurrentStep, bstep.getName(), "Current step for partial file");
         }
         return;
      }
      // bstep will return a valid build step if current step but apparently not if it is a completed step, hence
      assertNull(bstep, "Completed BuildSummary shouldn't have a current step");
      // Exactly one of the four substep names must be present, and substep keeps the one found,
      // which the duration check below relies on.
      if (!hasAiesimStep && numSubsteps == 0) {
         // Maybe validate the v++ / kernel build steps?
         String[] substepNames = {"vivado", "vivado_hls", "vitis_hls", "aieir_be"};
         BuildStep substep = null;
         for (String substepName: substepNames) {
            BuildStep step = bs.getBuildStepByName(substepName);
            if (step != null) {
               ++numSubsteps;
               substep = step;
            }
         }
         assertEquals(1, numSubsteps, "BuildSummary should have one a substep");
         // Only the first name in the list carries project-open information, and its script and
         // relative project path are expected to be fixed strings.
         if (substep.getName().equals("vivado")) {
            // Report vivado open directory and approach / relative path to project open
            assertNotNull(bs.getVivadoOpenDir(), "BuildSummary with a vivado step should have open directory path");
            System.out.println("Vivado open directory is " + bs.getVivadoOpenDir());
            assertEquals("openprj.tcl", bs.getVivadoOpenScript(), "Script to open project");
            assertEquals("prj/prj.xpr", bs.getVivadoRelativeProjPath(), "Relative path to Vivado project");
         }
         // Top-level step duration should be around the same as that of the substeps, but probably differ somewhat
         // due to differing time stamps and perhaps time for other things
         long duration = bs.getDuration();
         // The summary's duration must equal the target's exactly and strictly exceed the
         // substep's.
         assertEquals(duration, bt.getDuration(), "BuildSummary and BuildTarget duration");
         assertTrue(duration > substep.getDuration(), "substep time should be less that BuildSummary duration");
      }
   }
   /**
    * Copies the whole file into toDir under the same name, overwriting any earlier copy because of
    * TRUNCATE_EXISTING, and returns the new path. On IOException, fail throws, so the final return
    * null exists only because Java requires a return on every path.
    */
   Path copyFile(Path from, Path toDir) {
      try {
         // Create the target file path
         Path to = Paths.get(toDir.toString(), from.getFileName().toString());
         // Open the source and destination
         FileChannel source = FileChannel.open(from, StandardOpenOption.READ);
         FileChannel dest   = FileChannel.open(to,   StandardOpenOption.WRITE, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
         // Read the entire file - i.e. do a complete copy
         dest.transferFrom(source, 0, from.toFile().length());
         // Close the files
         source.close();
         dest.close();
         return to;
      } catch (IOException e) {
         fail("Failed to copy file; exception: " + e);
      }
      return null;
   }
   /**
    * Writes the first nChars bytes (bytes, not characters) of from into toDir, naming the copy
    * with an underscore and the count so different cut points never collide. For example,
    * x.link_summary cut at 3000 becomes x.link_summary_3000. If the source is shorter than nChars,
    * transferFrom stops at end of file and the copy is the whole file.
    */
   Path partialCopyFile(Path from, Path toDir, int nChars) {
      try {
         // Create the target file path
         Path to = Paths.get(toDir.toString(), from.getFileName().toString() + "_" + String.valueOf(nChars));
         // Open the source and destination
         FileChannel source = FileChannel.open(from, StandardOpenOption.READ);
         FileChannel dest   = FileChannel.open(to,   StandardOpenOption.WRITE, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
         // Read only the requested number of characters
         dest.transferFrom(source, 0, nChars);
         // Close the files
         source.close();
         dest.close();
         return to;
      } catch (IOException e) {
         fail("Failed to copy file for partial file read test; exception: " + e);
      }
      return null;
   }
/******************************************************************************
 * Simple test of kernel XO build summary read / parsing
 ******************************************************************************/
   @Test
   void ProjAddHwEmuKernelTest(final @TempDir Path tmpDir) throws IOException {
      // Reads a finished compile summary from the project folder with full validation and
      // file-existence checks, then pins the target name and PASSED status. A completed file must
      // report no current step.
      Path inFile = Paths.get(m_projectPath.toString(), "add_kernels/Emulation-HW/build/krnl_vadd.xo.compile_summary");
      assertTrue(Files.exists(inFile), "Couldn't find input summary file " + inFile.toString());
      System.out.printf("Validating build summary object of file %s%n", inFile.toString());
      BuildSummary bs = new BuildSummary(SourceMode.REGULAR_FILE, inFile, false);
      bs.readSummary();
      boolean fullCheck = true;
      boolean checkFiles = true;
      String expectedCurStep = null;
      validateAnyBS(bs, inFile.toString(), fullCheck, checkFiles, expectedCurStep);
      BuildTarget bt = bs.getBuildTarget();
      assertEquals("krnl_vadd", bt.getName());
      assertEquals(PASSED, bt.getStatus());
      BuildStep bstep = bs.getCurrentBuildStep();
      assertNull(bstep, "Completed file shouldn't have a current build step");
   }
/******************************************************************************
 * Test of current step partial kernel XO build summary read / parsing
 ******************************************************************************/
   @Test
   void ProjAddHwEmuPartialKernelTest(final @TempDir Path tmpDir) throws IOException {
      // Cuts the same compile summary at two points. At 3000 bytes there is no metadata yet and
      // the target is a DummyTarget placeholder, but the outermost command is already the current
      // step. At 6000 bytes the metadata and real target exist, the target is RUNNING, and the
      // outermost step is still current.
      Path outFile = Paths.get(m_projectPath.toString(), "add_kernels/Emulation-HW/build/krnl_vadd.xo.compile_summary");
      assertTrue(Files.exists(outFile), "Couldn't find input summary file " + outFile.toString());
      // Create a partial file to test partial read
      Path partialFile = partialCopyFile(outFile, tmpDir, 3000);
      assertNotNull(partialFile, "Failed to make partial file copy for test");
      // Try reading it with BuildSummary (partial) - everything should initially go to get/readInWorkingData
      boolean fullCheck = false;
      BuildSummary bs = new BuildSummary(SourceMode.REGULAR_FILE, partialFile, fullCheck);
      boolean validRead = bs.readSummary();
      // First try parsing the very beginning of the file 
      assertFalse(bs.hasMetaData(), "BuildSummary not expected to have meta data");
      BuildTarget bt = bs.getBuildTarget();
      // Assert the returned object is a DummyTarget (the subclass of BuildTarget returned) for this case
      assertTrue(bt instanceof DummyTarget, "Small file has a dummy target.");
      BuildStep bstep = bs.getCurrentBuildStep();
      assertNotNull(bstep, "Partial file is expected to have a current build step");
      assertEquals("v++", bstep.getName());
      // Second, try catching HEADER_SAVED
      partialFile = partialCopyFile(outFile, tmpDir, 6000);
      assertNotNull(partialFile, "Failed to make partial file copy for test");
      bs = new BuildSummary(SourceMode.REGULAR_FILE, partialFile, fullCheck);
      validRead = bs.readSummary();
      assertTrue(bs.hasMetaData(), "BuildSummary of ~6k expected to have meta data");
      bt  = bs.getBuildTarget();
      assertNotNull(bt, "BuildSummary of ~6k expected to have build target.");
      assertEquals(RUNNING, bt.getStatus());
      bstep = bs.getCurrentBuildStep();
      assertNotNull(bstep, "Partial file is expected to have a current build step");
      System.out.println("Current step: " + bstep.getName());
      assertEquals("v++", bstep.getName());
   }
/******************************************************************************
 * Simple test of binary summary read / parsing
 ******************************************************************************/
   @Test
   void ProjAddHwEmuLinkTest(final @TempDir Path tmpDir) throws IOException {
      // Reads the finished link summary twice, first with fullCheck off for both the constructor
      // and the validators, then with it on. Both parse modes must yield the same target name and
      // status.
      Path inFile = Paths.get(m_projectPath.toString(), "add_system_hw_link/Emulation-HW/binary_container_1.xclbin.link_summary");
      assertTrue(Files.exists(inFile), "Couldn't find input summary file " + inFile.toString());
      boolean fullCheck = false;
      BuildSummary bs = new BuildSummary(SourceMode.REGULAR_FILE, inFile, fullCheck);
      bs.readSummary();
      boolean checkFiles = true;
      String expectedCurStep = null;
      validateAnyBS(bs, inFile.toString(), fullCheck, checkFiles, expectedCurStep);
      BuildTarget bt = bs.getBuildTarget();
      assertEquals("binary_container_1", bt.getName());
      assertEquals(PASSED, bt.getStatus());
      // Reread it, testing full parse / marshalling of reports, etc.
      fullCheck = true;
      BuildSummary bstemp = new BuildSummary(SourceMode.REGULAR_FILE, inFile, fullCheck);
      bstemp.readSummary();
      validateAnyBS(bstemp, inFile.toString(), fullCheck, checkFiles, expectedCurStep);
      bt = bstemp.getBuildTarget();
      assertEquals("binary_container_1", bt.getName());
      assertEquals(PASSED, bt.getStatus());
   }
/******************************************************************************
 * Test of current step partial linker build summary read / parsing
 ******************************************************************************/
   @Test
   void ProjAddHwEmuPartialLinkTest(final @TempDir Path tmpDir) throws IOException {
      // Same two-cut approach for the link summary. At 0x5000 (20480) bytes the reader has
      // metadata and a RUNNING target, and the current step is a nested one rather than the
      // outermost command.
      Path outFile = Paths.get(m_projectPath.toString(), "add_system_hw_link/Emulation-HW/binary_container_1.xclbin.link_summary");
      assertTrue(Files.exists(outFile), "Couldn't find input summary file " + outFile.toString());
      // Create a partial file to test partial read
      Path partialFile = partialCopyFile(outFile, tmpDir, 3000);
      assertNotNull(partialFile, "Failed to make partial file copy for test");
      // Try reading it with BuildSummary (partial) - everything should initially go to get/readInWorkingData
      boolean fullCheck = false;
      BuildSummary bs = new BuildSummary(SourceMode.REGULAR_FILE, partialFile, fullCheck);
      boolean validRead = bs.readSummary();
      // First try parsing the very beginning of the file 
      assertFalse(bs.hasMetaData(), "Link summary not expected to have meta data");
      BuildTarget bt = bs.getBuildTarget();
      // Assert the returned object is a DummyTarget (the subclass of BuildTarget returned) for this case
      assertTrue(bt instanceof DummyTarget, "Small file has a dummy target.");
      BuildStep bstep = bs.getCurrentBuildStep();
      assertNotNull(bstep, "Partial file is expected to have a current build step");
      assertEquals("v++", bstep.getName());
      // Second, try catching HEADER_SAVED
      partialFile = partialCopyFile(outFile, tmpDir, 0x5000);
      assertNotNull(partialFile, "Failed to make partial file copy for test");
      bs = new BuildSummary(SourceMode.REGULAR_FILE, partialFile, fullCheck);
      validRead = bs.readSummary();
      assertTrue(bs.hasMetaData(), "Link summary of 20k expected to have meta data");
      bt  = bs.getBuildTarget();
      assertNotNull(bt, "Link summary of 20k expected to have build target.");
      assertEquals(RUNNING, bt.getStatus());
      bstep = bs.getCurrentBuildStep();
      assertNotNull(bstep, "Partial file is expected to have a current build step");
      System.out.println("Current step: " + bstep.getName());
      assertNotEquals("v++", bstep.getName());
   }
/******************************************************************************
 * Simple test of package summary read / parsing
 ******************************************************************************/
   @Test
   void ProjAddHwEmuPackageTest(final @TempDir Path tmpDir) throws IOException {
      // Package summary read with checkFiles off, so the outputs it references need not exist on
      // disk; validation goes through the BF_PACKAGE branch.
      Path inFile = Paths.get(m_projectPath.toString(), "add_system/Emulation-HW/binary_container_1.xclbin.package_summary");
      assertTrue(Files.exists(inFile), "Couldn't find input summary file " + inFile.toString());
      // Read it without parsing reports, etc.
      boolean fullCheck = false;
      BuildSummary bs = new BuildSummary(SourceMode.REGULAR_FILE, inFile, fullCheck);
      bs.readSummary();
      boolean checkFiles = false;
      String expectedCurStep = null;
      validateAnyBS(bs, inFile.toString(), fullCheck, checkFiles, expectedCurStep);
      BuildTarget bt = bs.getBuildTarget();
      assertEquals("binary_container_1", bt.getName());
      assertEquals(PASSED, bt.getStatus());
      // Reread it, testing full parse
      fullCheck = true;
      BuildSummary bstemp = new BuildSummary(SourceMode.REGULAR_FILE, inFile, fullCheck);
      bstemp.readSummary();
      validateAnyBS(bstemp, inFile.toString(), fullCheck, checkFiles, expectedCurStep);
      bt = bstemp.getBuildTarget();
      assertEquals("binary_container_1", bt.getName());
      assertEquals(PASSED, bt.getStatus());
   }
/******************************************************************************
 * Simple test of AI Engine Box App build summary read / parsing
 ******************************************************************************/
   @Test
   void CR1111043_Lab8_Test(final @TempDir Path tmpDir) throws IOException {
      // Reads a link summary from a fixed absolute location with full parsing and trace level 5.
      // Of four kernels, exactly one must have AIE origin. Its sources must all be named
      // graph.cpp, its frequency must be 1000.0, and its reports are checked for file existence
      // but without the kernel-name rule.
      Path inFile = Paths.get("/public/bugcases/CR/1111000-1111999/1111043", 
                              "bgc/lab8_system_hw_link/Emulation-SW/binary_container_1.xclbin.link_summary");
      assertTrue(Files.exists(inFile), "Couldn't find input summary file " + inFile.toString());
      BuildSummary bs = new BuildSummary(SourceMode.REGULAR_FILE, inFile, true);
      bs.setTraceLevel(5);
      bs.readSummary();
      BinaryContainer bc = (BinaryContainer) bs.getBuildTarget();
      List<Kernel> kernels = bc.getKernels();
      assertEquals(4, kernels.size(), "BinaryContainer number of kernels.");
      int numDataflowGraphs = 0;
      for (Kernel k: kernels) {
         if (k.getOrigin() != OriginType.AIE) {
            continue;
         }
         ++numDataflowGraphs;
         Path[] kernelSources = k.getSources();
         for (Path srcPath: kernelSources) {
            assertEquals("graph.cpp", srcPath.getFileName().toString());
         }
         // assertEquals on doubles without a delta compares the values exactly.
         assertEquals(1000., k.getFrequency(), "AIE kernel frequency");
         List<Report> reports = k.getReports();
         for (Report rpt: reports) {
            validateReport(rpt, false, true);
         }

      }
      assertEquals(1, numDataflowGraphs, "Should have found one AIE \"kernel\"");
   }
/******************************************************************************
 * Simple test of AI Engine summary read / parsing
 ******************************************************************************/
   @Test
   void Lab8WithAIETest(final @TempDir Path tmpDir) throws IOException {
      // Repeats the AIE-kernel checks of the previous test on another fixed absolute path, and
      // first pins the name, PASSED status and BINARY_CONTAINER type that make the cast safe to
      // perform.
      Path inFile = Paths.get("/proj/xcohdstaff/testuser/nobkup/test/lab8_linux_2020.1-master", "vck190_aie_base_graph.xclbin.link_summary");
      assertTrue(Files.exists(inFile), "Couldn't find input summary file " + inFile.toString());
      BuildSummary bs = new BuildSummary(SourceMode.REGULAR_FILE, inFile, true);
      bs.readSummary();
      BuildTarget bt = bs.getBuildTarget();
      assertEquals("vck190_aie_base_graph", bt.getName());
      assertEquals(PASSED, bt.getStatus());
      {
         assertNotNull(bt, "BuildTarget object");
         assertEquals(BuildTargetType.BINARY_CONTAINER, bt.getType());
         BinaryContainer bc = (BinaryContainer) bt;
         List<Kernel> kernels = bc.getKernels();
         assertEquals(4, kernels.size(), "BinaryContainer number of kernels.");
         int numDataflowGraphs = 0;
         for (Kernel k: kernels) {
            if (k.getOrigin() != OriginType.AIE) {
               continue;
            }
            ++numDataflowGraphs;
            Path[] kernelSources = k.getSources();
            for (Path srcPath: kernelSources) {
               assertEquals("graph.cpp", srcPath.getFileName().toString());
            }
            assertEquals(1000., k.getFrequency(), "AIE kernel frequency");
            List<Report> reports = k.getReports();
            for (Report rpt: reports) {
               validateReport(rpt, false, true);
            }

         }
         assertEquals(1, numDataflowGraphs, "Should have found one AIE \"kernel\"");
      }
   }
/******************************************************************************
 * Test ability to run on a parallel build summary file
 ******************************************************************************/
   @Test
   void ParallelCompileTest(final @TempDir Path tmpDir) throws IOException {
      // Cuts a parallel compile summary from the data directory at 9050 bytes. By then the
      // metadata lists three targets, all kernels, and an HLS step is current. The full file must
      // have no current step, start and end timestamps given as epoch milliseconds, and for each
      // kernel at least four reports and an HLS step; the summary's own target must have more than
      // four reports.
      Path srcFile = Paths.get(m_dataDir.toString(), "acc.o.compile_summary");
      assertTrue(Files.exists(srcFile), "Couldn't find input summary file " + srcFile.toString());
      // Create a partial file to test partial read
      Path partialSrcFile = partialCopyFile(srcFile, tmpDir, 9050);
      assertNotNull(partialSrcFile, "Failed to make partial file copy for test");
      // Try reading it with BuildSummary - everything should initially go to get/readInWorkingData
      boolean fullCheck = false;
      BuildSummary bs = new BuildSummary(SourceMode.REGULAR_FILE, partialSrcFile, fullCheck);
      boolean validRead = bs.readSummary();
      assertTrue(bs.hasMetaData(), "Link summary expected to have meta data");
      List<BuildTarget> buildTargets = bs.getBuildTargets();
      assertEquals(3, buildTargets.size());
      for (BuildTarget target: buildTargets) {
         assertTrue(target instanceof Kernel);
      }
      BuildStep bstep = bs.getCurrentBuildStep();
      assertNotNull(bstep, "Partial file is expected to have a current build step");
      assertEquals("vivado_hls", bstep.getName());
      // Now read a complete file
      bs = new BuildSummary(SourceMode.REGULAR_FILE, srcFile, fullCheck);
      validRead = bs.readSummary();
      assertTrue(bs.hasMetaData(), "Link summary expected to have meta data");
      // Current step should be null for a completed file
      bstep = bs.getCurrentBuildStep();
      assertNull(bstep, "Completed file should not have a current build step");
      // Check timestamps
      assertEquals(new Date(1601645269848l), bs.getStartTimestamp());
      assertEquals(new Date(1601645371372l), bs.getEndTimestamp());
      buildTargets = bs.getBuildTargets();
      assertEquals(3, buildTargets.size());
      for (BuildTarget target: buildTargets) {
         assertTrue(target instanceof Kernel);
         assertTrue(target.getReports().size() >= 4);
         // Searches only the target's direct steps; orElse(null) turns absence into the
         // assertNotNull failure below.
         BuildStep hlsStep = target.getBuildSteps().stream().filter(s -> s.getName().equals("vivado_hls")).findAny().orElse(null);
         assertNotNull(hlsStep, "Kernel should have an HLS build step");
         // TODO - begin and end times for the HLS steps
      }
      // Report and/or check total reports etc.
      assertTrue(bs.getBuildTarget().getReports().size() > 4);
   }
   /**
    * Prints a step tree depth-first, parent before children, indenting each level two more spaces:
    * root at 0, children at 2, grandchildren at 4. It only prints and asserts nothing.
    */
   void DumpBuildTree(BuildStep bstep, int depth)
   {
      for (int i = 0; i < depth; i++) {
         System.out.printf(" ");
      }
      System.out.printf("TEST: Found step %s'%n", bstep.getName());
      for (BuildStep b: bstep.getBuildSteps()) {
         DumpBuildTree(b, depth + 2); // recurse     
      }
   }
/******************************************************************************
 * Check the information around implementation run strategies
 ******************************************************************************/
   @Test
   void ImplStrategyTest(final @TempDir Path tmpDir) throws IOException {
      // Reads a completed link summary with several implementation strategies. The summary must
      // hold more than ten top-level steps. The implementation step must have three strategy
      // children, exactly one of them PROMOTED by multi-status, and fixed start and end
      // timestamps. Each child must have a fixed report count, one log, a command line and
      // arguments, and a time interval inside its parent's.
      Path srcFile = Paths.get(m_dataDir.toString(), "hw.xclbin.link_summary");
      assertTrue(Files.exists(srcFile), "Couldn't find input summary file " + srcFile.toString());
      // Read the file
      boolean fullCheck = false;
      BuildSummary bs = new BuildSummary(SourceMode.REGULAR_FILE, srcFile, fullCheck);
      boolean validRead = bs.readSummary();
      assertTrue(bs.hasMetaData(), "Link summary expected to have meta data");
      // Current step should be null
      BuildStep bstep = bs.getCurrentBuildStep();
      assertNull(bstep, "Completed file should not have a current build step");
      List<BuildTarget> buildTargets = bs.getBuildTargets();
      assertEquals(1, buildTargets.size());
      BuildTarget target = buildTargets.get(0);
      assertTrue(target instanceof BinaryContainer);
      // The binary container should have one step, which in turns has sub-steps
      assertEquals(1, target.getBuildSteps().size());
      DumpBuildTree(target.getBuildSteps().get(0), 0);
      // A large number of build steps at the top level - make sure the right ones are there and with the right info
      assertTrue(bs.getBuildSteps().size() > 10);
      BuildStep vivadoStep = bs.getBuildSteps().stream().filter(s -> s.getName().equals("vivado")).findAny().orElse(null);
      assertNotNull(vivadoStep, "Summary should have a vivado build step");
      // Check the implementation substep and that it has the right number of substeps
      BuildStep implStep = bs.getBuildStepByName("vivado.impl");
      assertNotNull(implStep, "Summary should have a vivado.impl build step");
      assertEquals(3, implStep.getBuildSteps().size());
      assertEquals(1, implStep.getBuildSteps().stream().filter(substep -> substep.getMultiStatus() == BuildStatus.PROMOTED).count());
      assertEquals(new Date(1617490615014l), implStep.getStartTimestamp());
      assertEquals(new Date(1617490979818l), implStep.getEndTimestamp());
      // Map.of is immutable and keyed by full dotted step names; a child whose name is not a key
      // makes the test fail at the count comparison.
      Map<String, Integer> stepNameMap = Map.of("vivado.impl.impl_1", 4,
                                    "vivado.impl.impl_Performance_Explore", 19,
                                    "vivado.impl.impl_Area_Explore", 19
                                   );
      for (BuildStep s: implStep.getBuildSteps()) {
         List<Report> reports = s.getReports();
         // Expected number of reports per strategy
         assertEquals(stepNameMap.get(s.getName()), reports.size());
         for (Report r: reports) {
            validateReport(r, false, false);
         }
         // Each step should have a .vdi output
         assertTrue(s.getOutputLogFile().endsWith("ellarel_zcu102_base_wrapper.vdi"));
         List<Path> logs = s.getLogs();
         assertEquals(1, logs.size());
         assertTrue(logs.get(0).endsWith("ellarel_zcu102_base_wrapper.vdi"));
         // A command line
         assertFalse(s.getCommandLine().isEmpty());
         assertTrue(s.getArgs().size() > 0);
         // Containment is inclusive: a child may start exactly at its parent's start and end
         // exactly at its parent's end.
         assertTrue(s.getStartTimestamp().after(implStep.getStartTimestamp()) || s.getStartTimestamp().equals(implStep.getStartTimestamp()));
         assertTrue(s.getEndTimestamp().before(implStep.getEndTimestamp()) || s.getEndTimestamp().equals(implStep.getEndTimestamp()));
      }
      // TODO - After we make Frank handle untagged strategy reports better, check for the PROMOTED strategy
   }
/******************************************************************************
 * Make sure one can get / verify a partial build step/build target
 ******************************************************************************/
   @Test
   void BuildStatusTest(final @TempDir Path tmpDir) throws IOException {
      // Maps a cut length in bytes to the step that must be current at that point. Larger cuts
      // reach later steps; for example, 20000 bytes lands inside the first implementation
      // strategy.
      Path srcFile = Paths.get(m_dataDir.toString(), "binary_container_1.xclbin.link_summary");
      assertTrue(Files.exists(srcFile), "Couldn't find input summary file " + srcFile.toString());
      // try to read files in various stages
      boolean fullCheck = false;
      Map<Integer, String> charCountMap = new HashMap<>(Map.of(6800, "v++",
                                  8000, "cf2sw",
                                  9000, "rtd2_system_diagram",
                                  15000, "vpl",
                                  20000, "vivado.impl.impl_1",
                                  65000, "rtdgen"
                                 ));
      // HashMap iteration order is unspecified, but each entry makes its own copy file and reader,
      // so the results do not depend on order.
      charCountMap.forEach((nChars, expectedStep) -> {
         Path partialSrcFile = partialCopyFile(srcFile, tmpDir, nChars);
         assertNotNull(partialSrcFile, "Failed to make partial file copy for test");
         BuildSummary bs = new BuildSummary(SourceMode.REGULAR_FILE, partialSrcFile, fullCheck);
         boolean validRead = bs.readSummary();
         assertTrue(bs.hasMetaData(), "Link summary expected to have meta data");
         BuildStep bstep = bs.getCurrentBuildStep();
         assertNotNull(bstep, "Partial file is expected to have a current build step");
         assertEquals(expectedStep, bstep.getName());
      });
   }
/******************************************************************************
 * Append a report to a summary file and check it is found on reread
 ******************************************************************************/
   @Test
   void AddReportTest(final @TempDir Path tmpDir) throws IOException {
      // Appends a report to a summary and checks that it survives a reread and a move. The
      // full-length copy is written into the data directory, named with its byte count, and
      // truncated on every run, so "original count plus one" holds each time. threshold.cfg is
      // created there if absent and is left in place.
      Path srcFile = Paths.get(m_dataDir.toString(), "binary_container_1.xclbin.link_summary");
      assertTrue(Files.exists(srcFile), "Couldn't find original summary file " + srcFile.toString());
      boolean fullCheck = false;
      // Copy the file to the data dir
      Path newSrcFile = partialCopyFile(srcFile, Paths.get(m_dataDir.toString()), (int) srcFile.toFile().length());
      assertNotNull(newSrcFile, "Failed to make partial copy for test");
      Path reportFile = Paths.get(m_dataDir.toString(), "threshold.cfg");
      try { // create a threshold file if one isn't present
         if (!Files.exists(reportFile)) {
            Files.createFile(reportFile);
         }
      } catch (IOException e) {
            fail("ERROR: Couldn't create file for test '" + reportFile.toString() + "':" + e);
      }
      System.out.printf("Copied summary file to '%s'%n", newSrcFile.toString());
      System.out.printf("Created report file '%s'%n", reportFile.toString());
      BuildSummary bs = new BuildSummary(SourceMode.REGULAR_FILE, newSrcFile, fullCheck);
      bs.readSummary();
      List<Report> origReports = bs.getReports();
      int numReports = origReports.size() + 1;
      // appendReport changes the summary file itself, which the fresh reader below confirms by
      // seeing one more report.
      bs.appendReport(new Report(reportFile, TEXT, GUIDANCE_THRESHOLDS, ""));
      // Should be able to reread that file later and get the new report
      BuildSummary bsTemp = new BuildSummary(SourceMode.REGULAR_FILE, newSrcFile, fullCheck);
      bsTemp.readSummary();
      List<Report> reports = bsTemp.getReports();
      assertEquals(numReports, reports.size());
      // get() throws when no such report exists, so a missing report fails here before reaching
      // assertNotNull.
      Report thresholdRpt = reports.stream().filter(r -> r.getReportType() == GUIDANCE_THRESHOLDS).findFirst().get();
      assertNotNull(thresholdRpt);
      System.out.printf("Report gives path as '%s'%n", thresholdRpt.getReportFile().toString());
      assertEquals(reportFile, thresholdRpt.getReportFile());
      // Copy the summary file to the tempdir
      Path thirdSrcFile = copyFile(newSrcFile, tmpDir);
      // Also copy the report file
      Path newReportFile = copyFile(reportFile, tmpDir);
      BuildSummary bsThird = new BuildSummary(SourceMode.REGULAR_FILE, thirdSrcFile, fullCheck);
      bsThird.readSummary();
      thresholdRpt = bsThird.getReports().stream().filter(r -> r.getReportType() == GUIDANCE_THRESHOLDS).findFirst().get();
      assertNotNull(thresholdRpt);
      // We expect the report to give the new path of the file
      assertEquals(newReportFile, thresholdRpt.getReportFile());
      System.out.printf("Third summary gives report path as '%s'%n", thresholdRpt.getReportFile().toString());
   }
}
