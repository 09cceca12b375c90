/*
 * JUnit 5 tests that check how summary files are read and typed. Inputs come from three places:
 * checked-in data under m_dataDir, build outputs under m_projectPath, and fixed absolute
 * locations. The static block resolves and checks m_dataDir before any test runs. Each test first
 * asserts that its input exists, so a missing file fails with its path rather than with a parse
 * error. Summary.getFileType returns an EnumSet: a broad kind (TASK_LOG or RUNTIME) plus one or
 * more specific types, or just UNKNOWN for files that are not summaries.
 */
package com.ellarel.frank.fw_test;

import com.ellarel.frank.frameworks.BuildStep;
import com.ellarel.frank.frameworks.BuildSummary;
import com.ellarel.frank.frameworks.BuildSummaryMgr;
import com.ellarel.frank.frameworks.BuildTarget;
import com.ellarel.frank.frameworks.RunSummary;
import com.ellarel.frank.frameworks.Summary;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.EnumSet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SummaryTest {
  boolean m_checkedForSource = false;

  /**
   * Relative, so it is resolved against the working directory the tests are launched from.
   */
  static Path m_dataDir = Paths.get("test/frameworks/data");
  /** The build outputs under test: -Dfw_test.projectPath names their folder, else the working directory. */
  static Path m_projectPath = Paths.get(System.getProperty("fw_test.projectPath", ""));


  /**
   * Picks the bugcase root in DetermineType_CRFiles; the match is a plain substring test on the
   * os.name property.
   */
  public static boolean isWindows(){
    return System.getProperty("os.name").contains("Windows");
  }

  static {
    // Printed before toRealPath, so the log shows the absolute location tried even when resolution
    // fails.
    System.out.println ("Static initialization reports m_dataDir is: " + m_dataDir.toAbsolutePath().toString());

    try {
      // toRealPath follows links and throws if the path does not exist, so a missing folder ends
      // up in the catch.
      m_dataDir = m_dataDir.toRealPath();
    } catch (IOException e) {
      // fail throws an assertion error inside the static initializer, so the class fails to
      // initialize and none of its tests run.
      fail ("Could not get resolved path to data. Tried " + m_dataDir.toString());
    }

    //
    // Check to make sure the data dir is available
    //
    assertNotNull (m_dataDir, "Couldn't create data directory path for testing");
    // Runs on the resolved path, so a link that points to a missing folder or to a plain file is
    // caught here.
    assertTrue (Files.exists(m_dataDir), "Couldn't find data directory " + m_dataDir.toString());
    assertTrue (Files.isDirectory(m_dataDir), "Directory expected for "+ m_dataDir.toString());
  }

  @Test
  void LinkCmdID_SummaryTest(@TempDir Path tempDir) throws IOException {
    // With no fw_test.projectPath property, m_projectPath is the empty path, and linkDir is just
    // "add_system_hw_link/Emulation-HW", relative to the working directory.
    Path linkDir = Paths.get(m_projectPath.toString(), "add_system_hw_link/Emulation-HW");
    Path summaryFile = Paths.get(linkDir.toString(), "binary_container_1.xclbin.link_summary");
    assertTrue (Files.exists(summaryFile), "Couldn't find input link_summary file "+summaryFile.toString());
    BuildSummaryMgr bsm = new BuildSummaryMgr();
    // Goes through the manager and expects a non-null BuildSummary for a .link_summary file.
    BuildSummary s = bsm.getBuildSummary (summaryFile, false);
    assertNotNull(s,"BuildSummary should not be null.");
    String cmdID = s.getPrimaryCmdID();
    assertNotNull(cmdID, "BuildSummary CmdID should not be null.");
    System.out.println("Primary ID is " + cmdID);

    BuildTarget buildTarget = s.getBuildTarget();
    // A link summary must produce a binary-container target whose primary command ID matches the
    // summary's own.
    assertEquals(BuildTarget.BuildTargetType.BINARY_CONTAINER, buildTarget.getType());
    String cmdID2 = buildTarget.getPrimaryCmdID();
    assertNotNull(cmdID2, "BinaryContainer CmdID should not be null.");
    assertEquals(cmdID, cmdID2);
    // The step is looked up by its exact name "v++"; null means the summary has no such step.
    BuildStep vpp = buildTarget.getBuildStepByName("v++");
    assertNotNull(vpp, "link_summary should contain v++ build step");
    Path p = vpp.getBuildDir();
    assertNotNull(p, "Build dir for v++ should be present");
    // The two paths are compared as strings, so the stored build dir must match linkDir as text,
    // in the same relative or absolute form.
    assertEquals(linkDir.toString(), p.toString());
  }

  @Test
  void RunCmdID_SummaryTest(@TempDir Path tempDir) throws IOException {
    Path runDir = Paths.get(m_projectPath.toString(), "add/Emulation-HW/SystemDebugger_add_system_2_add");
    Path summaryFile = Paths.get(runDir.toString(), "binary_container_1.xclbin.run_summary");
    assertTrue (Files.exists(summaryFile), "Couldn't find input run_summary file "+summaryFile.toString());
    // Unlike the link test, this builds the RunSummary directly from the file instead of going
    // through BuildSummaryMgr.
    RunSummary s = new RunSummary (summaryFile, false);
    String cmdID = s.getBinaryCreationCmdID();
    assertNotNull(cmdID,"RunSummary CmdID should not be null.");
    System.out.println("Primary ID is " + cmdID);
  }

  @Test
  void DetermineType_LocalFiles() throws IOException {
    // A plain config file is expected to type as exactly {UNKNOWN}; the size check and the
    // equality check both require this.
    EnumSet<Summary.Type> knownResult = EnumSet.of(Summary.Type.UNKNOWN);
    Path configFile = Paths.get(m_dataDir.toString(), "config.ini");
    assertTrue(Files.exists(configFile), "Couldn't find input file: " + configFile);

    EnumSet<Summary.Type> result = Summary.getFileType(configFile, false);
    assertNotNull(result, "result should not be null");
    assertEquals(1, result.size());
    assertEquals(knownResult, result);

    Path xbtestFile = Paths.get(m_dataDir.toString(), "xbtest.run_summary");
    assertTrue(Files.exists(xbtestFile), "Couldn't find input file: " + xbtestFile);

    result = Summary.getFileType(xbtestFile, true);
    assertNotNull(result, "result should not be null");
    // The xbtest run summary is expected to carry three types: RUNTIME, XRT and XBTEST.
    knownResult = EnumSet.of(Summary.Type.RUNTIME, Summary.Type.XRT, Summary.Type.XBTEST);
    assertEquals(knownResult, result);

    Path x86simFile = Paths.get(m_dataDir.toString(), "x86sim.aierun_summary");
    assertTrue(Files.exists(x86simFile), "Couldn't find input file: " + x86simFile);

    result = Summary.getFileType(x86simFile, true);
    assertNotNull(result, "result should not be null");
    knownResult = EnumSet.of(Summary.Type.RUNTIME, Summary.Type.X86SIM);
    assertEquals(knownResult, result);

    Path flexmlFile = Paths.get(m_dataDir.toString(), "tiny_yolo_v2.flexml_summary");
    assertTrue(Files.exists(flexmlFile), "Couldn't find input file: " + flexmlFile);

    result = Summary.getFileType(flexmlFile, true);
    assertNotNull(result, "result should not be null");
    knownResult = EnumSet.of(Summary.Type.RUNTIME, Summary.Type.FLEXML);
    assertEquals(knownResult, result);

    Path implFile = Paths.get(m_dataDir.toString(), "HLS_impl/impl-test.impl_summary");
    assertTrue(Files.exists(implFile), "Couldn't find input file: " + implFile);

    result = Summary.getFileType(implFile, true);
    assertNotNull(result, "result should not be null");
    knownResult = EnumSet.of(Summary.Type.RUNTIME, Summary.Type.HLS_IMPLEMENTATION);
    assertEquals(knownResult, result);

    Path csimFile = Paths.get(m_dataDir.toString(), "HLS_csim/csim-test.csim_summary");
    assertTrue(Files.exists(csimFile), "Couldn't find input file: " + csimFile);

    result = Summary.getFileType(csimFile, true);
    assertNotNull(result, "result should not be null");
    // The C-simulation and RTL co-simulation summaries are expected to type as TASK_LOG, whereas
    // the implementation summary above types as RUNTIME.
    knownResult = EnumSet.of(Summary.Type.TASK_LOG, Summary.Type.HLS_C_SIM);
    assertEquals(knownResult, result);

    Path rtlCosimFile = Paths.get(m_dataDir.toString(), "HLS_rtl_cosim/rtl-cosim-test.rtl_cosim_summary");
    assertTrue(Files.exists(rtlCosimFile), "Couldn't find input file: " + rtlCosimFile);

    result = Summary.getFileType(rtlCosimFile, true);
    assertNotNull(result, "result should not be null");
    knownResult = EnumSet.of(Summary.Type.TASK_LOG, Summary.Type.HLS_RTL_COSIM);
    assertEquals(knownResult, result);
  }

  @Test
  void DetermineType_CRFiles() throws IOException {
    // Test the logic against 2 bugcase packages that are sent to us
    // TODO: perhaps we add a few others for variety
    String bugcaseBase;
    // On Windows the bugcase root is a UNC share; elsewhere it is an absolute mounted path, so
    // this test needs that location reachable.
    if(isWindows()) {
      bugcaseBase = "\\\\bugcase-server.example\\bugcases\\CR";
    } else {
      bugcaseBase = "/public/bugcases/CR";
    }
    Path bugCaseCRPath = Paths.get(bugcaseBase);
    assertTrue(Files.exists(bugCaseCRPath), "Couldn't find bugcases CR directory "+bugcaseBase);
    assertTrue(Files.isDirectory(bugCaseCRPath), "Directory expected for "+bugcaseBase);

    // The AIE bugcase directory supplies both a compile summary and a run summary.
    Path bugCaseAIEPath = Paths.get(bugCaseCRPath.toString(), "1064000-1064999/1064218");
    assertTrue(Files.exists(bugCaseAIEPath), "Couldn't find bugcases AIE CR directory "+bugCaseAIEPath.toString());

    //
    // Now test typing on some of the compilation and runtime summaries
    //
    Path compileDir = Paths.get(bugCaseAIEPath.toString(), "_aie/graph.aiecompile_summary");
    assertTrue(Files.exists(compileDir), "Couldn't find input file: " + compileDir);

    EnumSet<Summary.Type> result = Summary.getFileType(compileDir, true);
    assertNotNull(result, "result should not be null");
    // An AIE compile summary is expected to type as a task log, not as a runtime summary.
    EnumSet<Summary.Type> knownResult = EnumSet.of(Summary.Type.TASK_LOG, Summary.Type.AIE_COMPILE);
    assertEquals(knownResult, result);

    Path aierunDir = Paths.get(bugCaseAIEPath.toString(), "aie_trace.aierun_summary");
    assertTrue(Files.exists(aierunDir), "Couldn't find input file: " + aierunDir);

    result = Summary.getFileType(aierunDir, true);
    assertNotNull(result, "result should not be null");
    knownResult = EnumSet.of(Summary.Type.RUNTIME, Summary.Type.AIE_BOARD);
    assertEquals(knownResult, result);

    Path bugCaseXRTPath = Paths.get(bugCaseCRPath.toString(), "1078000-1078999/1078309/Emulation-SW");
    assertTrue(Files.exists(bugCaseXRTPath), "Couldn't find bugcases XRT CR directory "+bugCaseXRTPath.toString());

    Path xrtFile = Paths.get(bugCaseXRTPath.toString(), "xclbin.run_summary");
    assertTrue(Files.exists(xrtFile), "Couldn't find input file: " + xrtFile);

    result = Summary.getFileType(xrtFile, true);
    assertNotNull(result, "result should not be null");
    // This file and the next both end in .run_summary but are expected to get different sets, so
    // typing does not rest on the final extension alone.
    knownResult = EnumSet.of(Summary.Type.RUNTIME, Summary.Type.XRT, Summary.Type.XRT_OCL);
    assertEquals(knownResult, result);

    Path vprunFile = Paths.get(bugCaseXRTPath.toString(), "xclbin.ex.run_summary");
    assertTrue(Files.exists(vprunFile), "Couldn't find input file: " + vprunFile);

    result = Summary.getFileType(vprunFile, true);
    assertNotNull(result, "result should not be null");
    // This set has XRT_VP but not XRT, unlike the file above in the same directory.
    knownResult = EnumSet.of(Summary.Type.RUNTIME, Summary.Type.XRT_VP);
    assertEquals(knownResult, result);
  }

  @Test
  void DetermineType_SummaryTest() throws IOException {
    EnumSet<Summary.Type> knownResult = EnumSet.of(Summary.Type.UNKNOWN);
    Path mdbFile = Paths.get(m_projectPath.toString(),
            "add_system_hw_link/Emulation-HW/binary_container_1.mdb");
    assertTrue(Files.exists(mdbFile), "Couldn't find input file: " + mdbFile);

    // Binary build products (.mdb and .xo) are expected to type as exactly {UNKNOWN}, like
    // config.ini.
    EnumSet<Summary.Type> result = Summary.getFileType(mdbFile, false);
    assertNotNull(result, "result should not be null");
    assertEquals(1, result.size());
    assertEquals(knownResult, result);

    Path xoFile = Paths.get(m_projectPath.toString(),
            "add_kernels/Emulation-HW/build/krnl_vadd.xo");
    assertTrue(Files.exists(xoFile), "Couldn't find input file: " + xoFile);

    result = Summary.getFileType(xoFile, false);
    assertNotNull(result, "result should not be null");
    assertEquals(1, result.size());
    assertEquals(knownResult, result);

    Path xoSummary = Paths.get(m_projectPath.toString(),
            "add_kernels/Emulation-HW/build/krnl_vadd.xo.compile_summary");
    assertTrue(Files.exists(xoSummary), "Couldn't find input file: " + xoSummary);

    result = Summary.getFileType(xoSummary, true);
    assertNotNull(result, "result should not be null");
    // Compile, link and package summaries all share TASK_LOG and differ only in their VPP_*
    // member.
    knownResult = EnumSet.of(Summary.Type.TASK_LOG, Summary.Type.VPP_COMPILE);
    assertEquals(knownResult, result);

    Path xclbinSummary = Paths.get(m_projectPath.toString(),
            "add_system_hw_link/Emulation-HW/binary_container_1.xclbin.link_summary");
    assertTrue(Files.exists(xclbinSummary), "Couldn't find input file: " + xclbinSummary);

    result = Summary.getFileType(xclbinSummary, true);
    assertNotNull(result, "result should not be null");
    knownResult = EnumSet.of(Summary.Type.TASK_LOG, Summary.Type.VPP_LINK);
    assertEquals(knownResult, result);

    Path xclbinArchive = Paths.get(xclbinSummary.getParent().toString(),
            "/binary_container_1.xclbin.link_summary.archive");
    assertTrue(Files.exists(xclbinArchive), "Couldn't find input file: " + xclbinArchive);

    result = Summary.getFileType(xclbinArchive, true);
    assertNotNull(result, "result should not be null");
    // This mutates the link set from the check above, so the expected set is {TASK_LOG, VPP_LINK,
    // ARCHIVE}; reassigning knownResult before this line would change the expectation.
    knownResult.add(Summary.Type.ARCHIVE);
    assertEquals(knownResult, result);

    Path packageSummary = Paths.get(m_projectPath.toString(),
            "add_system/Emulation-HW/binary_container_1.xclbin.package_summary");
    assertTrue(Files.exists(packageSummary), "Couldn't find input file: " + packageSummary);

    result = Summary.getFileType(packageSummary, true);
    assertNotNull(result, "result should not be null");
    knownResult = EnumSet.of(Summary.Type.TASK_LOG, Summary.Type.VPP_PACKAGE);
    assertEquals(knownResult, result);

    // A hard-coded absolute root that ignores m_projectPath, so these last cases pass only where
    // that location exists.
    String projectPath = "/proj/isimco/2020_1_PR_unit_tests/PR-15662/run_summary";

    Path hwanalyzeSummary = Paths.get(projectPath,"hwanalyze/aie_trace.aierun_summary");
    assertTrue(Files.exists(hwanalyzeSummary), "Couldn't find input file: " + hwanalyzeSummary);

    result = Summary.getFileType(hwanalyzeSummary, true);
    assertNotNull(result, "result should not be null");
    knownResult = EnumSet.of(Summary.Type.RUNTIME, Summary.Type.AIE_BOARD);
    assertEquals(knownResult, result);

    // Both files are named aie_trace.aierun_summary, yet the test expects AIE_BOARD for one and
    // AIE_EMU for the other, so the file name alone does not decide the type.
    Path vcdFile = Paths.get(projectPath, "vcdanalyze/aie_trace.aierun_summary");
    assertTrue(Files.exists(vcdFile), "Couldn't find input file: " + vcdFile);

    result = Summary.getFileType(vcdFile, true);
    assertNotNull(result, "result should not be null");
    knownResult = EnumSet.of(Summary.Type.RUNTIME, Summary.Type.AIE_EMU);
    assertEquals(knownResult, result);
  }

}
