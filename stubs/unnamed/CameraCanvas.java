package unnamed;

/**
 * Stand-in for the phone's camera, which the host doesn't have: asked for a picture for a file
 * field, it reports that there is no camera.
 */
public final class CameraCanvas
{
    public static void show()
    {
        App.getInstance().currentPage().showAlert(new String[] { "No camera" });
    }
}
