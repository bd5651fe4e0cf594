/*
 * A task that writes an instance id under the key InstanceIdHolder reads.
 */
package app.core;

public final class InstanceIdSaver implements Runnable {

  public InstanceIdSaver(String instanceId) {
    this.instanceId = instanceId;
  }

  @Override
  public final void run() {
    PrefsEditor editor = new PrefsEditor(SdkPrefs.INSTANCE.getSdkPrefs());
    editor.putString("prefixed_instance_id_key", instanceId);
    // applyEditor commits synchronously unless this runs on the UI thread.
    SdkPrefs.applyEditor(editor);
  }

  public final String instanceId;
}
