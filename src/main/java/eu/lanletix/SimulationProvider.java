/*
 * Supplies javafmi Simulation objects for FMU files and caches them in a static map under two
 * kinds of key: file path plus modification time, and model GUID. Files sharing a GUID therefore
 * share one Simulation. A new Simulation is created only after the archive is found to contain
 * binaries for the current OS and architecture, and it is initialized and terminated once.
 * getSimulation wraps every failure in DaccosimException, while unsafeGetSimulation passes
 * exceptions through.
 */
package eu.lanletix;

import eu.lanletix.daccosim.DaccosimException;
import eu.lanletix.daccosim.DaccosimUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipFile;

import org.javafmi.kernel.JarClassLoader;
import org.javafmi.kernel.OS;
import org.javafmi.modeldescription.v2.ModelDescription;
import org.javafmi.wrapper.Simulation;

public class SimulationProvider {
    /**
     * The map is shared by all callers. File-id keys and GUID keys point at the same Simulation
     * values.
     */
    private static final Map<String, Simulation> simulationMap = new ConcurrentHashMap<>();

    // As in FMULocal: an exported graph's FMU, initialized here, loads the graph's FMUs.
    static {
        JarClassLoader.registerJavaPackage("jdk.");
    }

    public static Simulation getSimulation(File selectedFile) {
        try {
            return doGetSimulation(selectedFile);
        } catch (Exception e) {
            // A DaccosimException is rethrown unchanged; any other exception is replaced by one
            // carrying only its message.
            if (e instanceof DaccosimException)
                throw e;
            throw new DaccosimException(e.getMessage());
        }
    }

    public static Simulation unsafeGetSimulation(File selectedFile) {
        return doGetSimulation(selectedFile);
    }

    private static Simulation doGetSimulation(File selectedFile) {
        // Only existing files whose names end in ".fmu", in any case, are handled; anything else
        // returns null.
        if (selectedFile.exists() && selectedFile.getName().matches("(?i).+\\.fmu")) {
            // The file-id lookup comes first, so an unchanged, already-seen file skips reading its
            // model description.
            if (simulationMap.containsKey(fileId(selectedFile)))
                return simulationMap.get(fileId(selectedFile));
            ModelDescription description = (ModelDescription) DaccosimUtils.getModelDescription(selectedFile);
            if (!simulationMap.containsKey(description.getGuid()))
                simulationMap.put(description.getGuid(), simulationOf(selectedFile));
            // The file id is linked to the GUID's Simulation, so later lookups of this file hit
            // the fast path.
            simulationMap.put(fileId(selectedFile), simulationMap.get(description.getGuid()));
            return simulationMap.get(description.getGuid());
        } else
            return null;
    }

    private static String fileId(File selectedFile) {
        // The id includes the modification time, so an edited file gets a new key and is loaded
        // again.
        return selectedFile.getAbsolutePath() + "_" + selectedFile.lastModified();
    }

    private static Simulation simulationOf(File selectedFile) {
        if (!isSystemCompatible(selectedFile))
            throw new DaccosimException("Invalid FMU: " + selectedFile.getName() + "\n" + "Binaries for " + osSystem() + OS.architecture() + " not found");
        try {
            Simulation simulation = new Simulation(selectedFile.getAbsolutePath());
            // Initializing at time 0 and terminating makes an FMU that cannot instantiate fail
            // here rather than later.
            simulation.init(0.0);
            simulation.terminate();
            return simulation;
        } catch (Exception e) {
            e.printStackTrace(System.out);
            throw new DaccosimException(e.getMessage());
        }
    }

    private static boolean isSystemCompatible(File selectedFile) {
        try (ZipFile file = new ZipFile(selectedFile)) {
            // Matches any entry under "binaries/" followed by the OS name and architecture,
            // ignoring case; an unreadable archive counts as incompatible.
            String folderToFind = ("binaries/" + osSystem() + OS.architecture()).toLowerCase();
            return file.stream().anyMatch(entry -> entry.getName().toLowerCase().startsWith(folderToFind));
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static String osSystem() {
        return OS.name().equalsIgnoreCase("windows") ? "win" : OS.name();
    }

    /**
     * Only the file-id key is removed; the GUID entry stays, so a file with the same GUID reuses
     * that Simulation.
     */
    public static void removeSimulation(File file) {
        simulationMap.remove(fileId(file));
    }
}
