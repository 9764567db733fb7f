/*
 * Capacitor plugin that MainActivity registers for the web page under the name SolveriaUpdate.
 */
package app.solveria.utility;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SolveriaUpdate")
public class SolveriaUpdatePlugin extends Plugin {}
