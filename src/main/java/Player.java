/**
 * Plays the animation
 */
public class Player extends Thread {
    private Animator parent;

    /**
     * Connect this object to the parent passed as paremeter
     * @param parent
     */
    public void init(Animator parent) {
        this.parent = parent;
    }

    /**
     * Plays through each frame at the chosen frame rate
     */
    public void run() {
        int i = 0;
        for (int k=0;k<parent.frames.size();k++) {
            // Load frame
            parent.copy_bmp(parent.frames.get(k).data, parent.display_img);
            parent.display_label.repaint();
            try {
                // Integer division, for example fps 7 gives 142 ms. An fps of 0 would throw here.
                Thread.sleep(1000/parent.fps);
            } catch(InterruptedException e) {
                
            }
            // Remember the last frame shown
            i = k;
            if (parent.stop_playback) {
                break;
            }            
        }
        parent.interfaceEnabled(true);
        // Set after the loop whether playback finished or was stopped, so it always ends in the
        // stopped state.
        parent.stop_playback = true;
        parent.gotoFrame(i);
    }
}
