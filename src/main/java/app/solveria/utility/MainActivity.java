/*
 * Capacitor host activity that registers the export and update plugins before the bridge starts.
 */
package app.solveria.utility;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
 @Override
 public void onCreate(Bundle savedInstanceState) {
  registerPlugin(SolveriaExportPlugin.class);
  registerPlugin(SolveriaUpdatePlugin.class);
  super.onCreate(savedInstanceState);
 }
}
