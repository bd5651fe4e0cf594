package app.core;

public final class InstanceIdSaver implements Runnable {

  public InstanceIdSaver(String instanceId2) {
    this.instanceId = instanceId2;
  }

  @Override
  public final void run() {
    PrefsEditor editor = new PrefsEditor(SdkPrefs.INSTANCE.getSdkPrefs());
    editor.putString("prefixed_instance_id_key", instanceId);
    // Runs on the executor, so applyEditor commits synchronously here.
    SdkPrefs.applyEditor(editor);
  }

  public final String instanceId;
}
