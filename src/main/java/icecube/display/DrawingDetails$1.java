package icecube.display;

class DrawingDetails$1 implements java.lang.Runnable {
	private final icecube.display.DrawingDetails.DrawingDetailsWindow detailsWindow;
	
	DrawingDetails$1(icecube.display.DrawingDetails.DrawingDetailsWindow detailsWindow) {
		this.detailsWindow = detailsWindow;
	}
	public void run() {
		detailsWindow.createWindowAndGUI();
        }
}
