/*
 * Draws a live rate chart for the current transfer of a Job and lets the user drag two triangular
 * sliders that request new target and minimum rates. A job property change or a transfer-session
 * event posts work to the Swing event thread, where updateCoordinatesAndDataPoints converts rates
 * to pixel rows and builds a polyline from the transfer's rate history; paintComponent then draws
 * from those cached fields. Dragging a slider moves only its pixel position and fires the
 * "changing" events, and releasing it commits the requested kbps values and fires the "changed"
 * events. While a slider is selected, outside updates leave the requested positions alone.
 */
package xfer.view;

import solrafen.faspmanager.FileTransferListener;
import solrafen.faspmanager.FileTransferSession;
import solrafen.faspmanager.Policy;
import solrafen.faspmanager.Session;
import solrafen.faspmanager.XferParams;
import solrafen.frameworks.util.ConversionUtils;
import solrafen.frameworks.util.MiscUtils;
import solrafen.frameworks.util.PrintUtils;
import solrafen.frameworks.util.RateHistoryPoint;
import solrafen.frameworks.util.StringUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.ImageObserver;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.EventListener;
import java.util.EventObject;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

import org.jdesktop.application.Application;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import resources.Environment;
import resources.LF;

import xfer.Job;
import xfer.MyHotFolderJob;
import xfer.MyXferJob;
import xfer.Xfer;

public class XferGraph extends JPanel {
	private class JobListener implements PropertyChangeListener {
		@Override
		public void propertyChange(final PropertyChangeEvent evt) {
			// Property changes can arrive on any thread, so the update is posted to the Swing
			// event thread, where the graph's other state is read and written.
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					handleJobUpdated();
				}
			});
		}
	}

	private class MyListener implements MouseListener, MouseMotionListener {
		/**
		 * Keeps the minimum slider at or below the target slider on screen (a larger y means a
		 * lower rate) and inside the band from yGraphLimit to the baseline at graphY +
		 * graphHeight. Dragging one slider past the other pushes the other along with it.
		 */
		private void handleSliderMoved(final MouseEvent e) {
			// Rates before the move, so listeners are notified only when the kbps value really
			// changes, not on every pixel.
			final long oldReqMinKbps = rateKbpsFromY(yReqMin);
			final long oldReqTgtKbps = rateKbpsFromY(yReqTgt);

			if (selected == sliderMin) {
				yReqMin = e.getY();

				// Minimum dragged above the target: the target is pushed up with it, and both stop
				// at the top of the graph.
				if (yReqMin < yReqTgt) {
					if (yReqMin < yGraphLimit) {
						yReqTgt = yGraphLimit;
						yReqMin = yGraphLimit;
					} else {
						yReqTgt = yReqMin;
					}
				} else if (yReqMin > graphY + graphHeight) {
					// Keeps the minimum from going below the zero-rate baseline.
					yReqMin = graphY + graphHeight;
				}
			} else {
				yReqTgt = e.getY();

				// Target dragged below the minimum: the minimum is pushed down with it, and both
				// stop at the baseline.
				if (yReqTgt > yReqMin) {
					if (yReqTgt > graphY + graphHeight) {
						yReqTgt = graphY + graphHeight;
						yReqMin = graphY + graphHeight;
					} else {
						yReqMin = yReqTgt;
					}
				} else if (yReqTgt < yGraphLimit) {
					yReqTgt = yGraphLimit;
				}
			}

			// Both sliders are placed at the selected slider's tip x, because a push can move the
			// one that is not being dragged.
			sliderMin.setPointLocation(selected.getPointX(), yReqMin);
			minimumRateString = PrintUtils.stringFromRate(1000.0 * rateKbpsFromY(yReqMin));
			sliderTgt.setPointLocation(selected.getPointX(), yReqTgt);
			targetRateString = PrintUtils.stringFromRate(1000.0 * rateKbpsFromY(yReqTgt));
			repaint();

			// Only the pixel rows and labels change during a drag; reqMinKbps and reqTgtKbps stay
			// untouched until the mouse is released.
			final long newReqMinKbps = rateKbpsFromY(yReqMin);
			final long newReqTgtKbps = rateKbpsFromY(yReqTgt);

			if (oldReqMinKbps != newReqMinKbps) {
				fireRequestedMinimumChanging(newReqMinKbps, oldReqMinKbps);
			}

			if (oldReqTgtKbps != newReqTgtKbps) {
				fireRequestedTargetChanging(newReqTgtKbps, oldReqTgtKbps);
			}
		}

		@Override
		public void mouseClicked(final MouseEvent e) {
			// do nothing
		}

		/**
		 * A drag only has an effect after mousePressed has picked a slider.
		 */
		@Override
		public void mouseDragged(final MouseEvent e) {
			if (selected == null) { return; }

			handleSliderMoved(e);
		}

		@Override
		public void mouseEntered(final MouseEvent e) {
			// do nothing
		}

		@Override
		public void mouseExited(final MouseEvent e) {
			// do nothing
		}

		@Override
		public void mouseMoved(final MouseEvent e) {
			// do nothing
		}

		@Override
		public void mousePressed(final MouseEvent e) {
			// When the job is not running or the transfer is not transferring, no slider can be
			// picked, so drags and releases are ignored.
			if (isSliderDisabled()) { return; }

			// The target is tested first, so it wins when the two sliders overlap.
			if (sliderTgt.contains(e.getX(), e.getY())) {
				selected = sliderTgt;
			} else if (sliderMin.contains(e.getX(), e.getY())) {
				selected = sliderMin;
			}
		}

		@Override
		public void mouseReleased(final MouseEvent e) {
			if (selected == null) { return; }

			// The release point is applied as a final move, so the committed values match where
			// the mouse was let go.
			handleSliderMoved(e);

			// The committed values are compared with those from before the drag, so "changed"
			// fires once per release, not once per pixel.
			final long oldReqMinKbps = reqMinKbps;
			final long oldReqTgtKbps = reqTgtKbps;

			reqMinKbps = rateKbpsFromY(yReqMin);
			reqTgtKbps = rateKbpsFromY(yReqTgt);

			if (oldReqMinKbps != reqMinKbps) {
				fireRequestedMinimumChanged(reqMinKbps, oldReqMinKbps);
			}

			if (oldReqTgtKbps != reqTgtKbps) {
				fireRequestedTargetChanged(reqTgtKbps, oldReqTgtKbps);
			}

			// Clearing the selection lets moveMinSlider, moveTgtSlider and
			// updateCoordinatesAndDataPoints place the sliders again.
			selected = null;
		}
	}

	/**
	 * A three-point polygon, with its upper-left corner, lower-left corner and right-hand tip at
	 * points 0, 1 and 2, doubles as the hit area for the mouse and as the place where the slider
	 * image is drawn.
	 */
	private class RateSlider extends Polygon implements ImageObserver {
		/**
		 * Moves the whole shape one pixel down from the requested row.
		 */
		private static final int Y_ADJUSTMENT = 1;
		private Image disabledSliderImage;
		private int imgHeight;
		private int imgWidth;
		private Image sliderImage = new ImageIcon(RateSlider.class.getResource("/graphRateSlider.png")).getImage();
		private int[] xDimensions;
		private int[] yDimensions;

		public RateSlider() {
			disabledSliderImage = new ImageIcon(RateSlider.class.getResource("/graphDisabledRateSlider.png")).getImage();
			// Lets the application's resource map set this object's fields after the images above
			// are loaded.
			Application.getInstance().getContext().getResourceMap(RateSlider.class).injectFields(this);

			// The image size may not be known yet; imageUpdate calls setImageSize again when the
			// image reports it.
			if (sliderImage != null) {
				setImageSize(sliderImage.getHeight(this), sliderImage.getWidth(this));
			}
		}

		public void draw(final Graphics2D g2d, final ImageObserver observer) {
			g2d.drawImage(sliderImage, getX(), getY(), observer);
		}

		public void drawDisabled(final Graphics2D g2d, final ImageObserver observer) {
			g2d.drawImage(disabledSliderImage, getX(), getY(), observer);
		}

		/**
		 * These getters read the polygon points directly, so they are only meaningful after
		 * setPointLocation or setImageSize has filled three points.
		 */
		public int getHeight() {
			return ypoints[1] - ypoints[0];
		}

		public int getPointX() {
			return xpoints[2];
		}

		public int getPointY() {
			return ypoints[2];
		}

		public int getWidth() {
			return xpoints[2] - xpoints[0];
		}

		public int getX() {
			return xpoints[0];
		}

		public int getY() {
			return ypoints[0];
		}

		/**
		 * Returning false tells the image loader that no further updates are needed.
		 */
		@Override
		public boolean imageUpdate(final Image img, final int infoflags, final int x, final int y, final int width,
				final int height) {
			setImageSize(height, width);
			return false;
		}

		private void setImageSize(int height, int width) {
			// the slider shape always uses a fixed size, whatever the image reports
			height = 14;
			width = 19;

			if ((height == -1) || (width == -1)) { return; }

			this.imgHeight = height;
			this.imgWidth = width;

			// The tip sits at the middle of the right edge; for example, a width of 19 and a
			// height of 14 give the points (0,0), (0,14) and (19,7).
			xDimensions = new int[] { 0, 0, this.imgWidth };
			yDimensions = new int[] { 0, this.imgHeight, this.imgHeight / 2 };

			reset();

			addPoint(xDimensions[0], yDimensions[0]);
			addPoint(xDimensions[1], yDimensions[1]);
			addPoint(xDimensions[2], yDimensions[2]);
		}

		/**
		 * Places the tip at (x, y + 1) and the left edge imgWidth pixels to the left, so a slider
		 * drawn at graphX - 1 ends just left of the graph's vertical axis.
		 */
		public void setPointLocation(final int x, final int y) {
			xpoints[0] = x - imgWidth;
			xpoints[1] = x - imgWidth;
			xpoints[2] = x;

			ypoints[0] = y - imgHeight / 2 + Y_ADJUSTMENT;
			ypoints[1] = y + imgHeight / 2 + Y_ADJUSTMENT;
			ypoints[2] = y + Y_ADJUSTMENT;

			invalidate();
		}

		@Override
		public String toString() {
			return "width=" + imgWidth + " height=" + imgHeight + " (" + xpoints[0] + ", " + ypoints[0] + ")" + " ("
					+ xpoints[1] + ", " + ypoints[1] + ")" + " (" + xpoints[2] + ", " + ypoints[2] + ") "
					+ (this == sliderMin);
		}
	}

	/**
	 * The value and oldValue fields carry rates in kbps.
	 */
	public class XferGraphEvent extends EventObject {
		private static final long serialVersionUID = -4384018543945173499L;

		long oldValue;

		long value;

		public XferGraphEvent(final XferGraph source, final long value, final long oldValue) {
			super(source);
			this.value = value;
			this.oldValue = oldValue;
		}

		public long getOldValue() {
			return oldValue;
		}

		public long getValue() {
			return value;
		}
	}

	/**
	 * The "changing" methods fire during a drag; the "changed" methods fire once, when the mouse
	 * is released, and only for values that differ from the last committed ones.
	 */
	public interface XferGraphListener extends EventListener {
		public void requestedMinimumChanged(XferGraphEvent evt);

		public void requestedMinimumChanging(XferGraphEvent evt);

		public void requestedTargetChanged(XferGraphEvent evt);

		public void requestedTargetChanging(XferGraphEvent evt);
	}

	private static final Logger LOGGER = LoggerFactory.getLogger(XferGraph.class);
	private static final long serialVersionUID = 4777872621821398974L;
	/**
	 * A dashed line with two-pixel dashes, used for the rate-limit line.
	 */
	private static final BasicStroke STROKE_DASHED = new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 1,
			new float[] { 2 }, 1);
	private static final BasicStroke STROKE_DEFAULT = new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_ROUND);
	private int[] dataPointsX = null;
	private int[] dataPointsY = null;

	/**
	 * Width of the time window shown on the x axis, in microseconds.
	 */
	private long domainSizeUs = 400000000;
	private boolean downLimitEnabled = false;
	/**
	 * A value of -1 means no limit has been set; updateCoordinatesAndDataPoints then draws the
	 * limit line at the top of the graph.
	 */
	private long downLimitKbps = -1;
	private FileTransferListener fileTransferListener;

	private int graphHeight;
	/**
	 * The rate at the top of the graph; it is replaced by the job's graph size once a job is set.
	 */
	private long graphLimitKbps = 10000;

	private int graphWidth;
	private int graphX;
	private int graphY;

	private Job job;
	private final JobListener jobListener = new JobListener();
	private MyListener listener;
	private EventListenerList listenerList = new EventListenerList();
	/**
	 * Minimum gap, in milliseconds, between redraws triggered by ordinary transfer events; it is
	 * read from a system property and defaults to 1000.
	 */
	private long mFaspEventProcessingIntervalMs;

	/**
	 * Time of the last scheduled graph update; other FASP events only update
	 * the graph once every "mFaspEventProcessingIntervalMs".
	 */
	private long mLastUpdateTimeMs = System.currentTimeMillis();
	private String minimumRateString;
	private long minKbps = 0;

	private Dimension oldSize;
	private int paintHeight;
	private int paintWidth;
	private int paintX;
	private int paintY;
	/**
	 * The up or down limit that applies to the current job's direction, or the graph limit when
	 * that limit is negative.
	 */
	private long rateLimitKbps = -1;
	/**
	 * The requested rates are the committed slider values, while minKbps and tgtKbps are the rates
	 * the transfer reports, drawn as the horizontal lines.
	 */
	private long reqMinKbps = 0;
	private long reqTgtKbps = 0;
	/**
	 * Non-null only between a mouse press on a slider and its release.
	 */
	private RateSlider selected = null;
	private RateSlider sliderMin = new RateSlider();

	private RateSlider sliderTgt = new RateSlider();
	private String targetRateString;
	private long tgtKbps = 0;
	private boolean upLimitEnabled = false;
	private long upLimitKbps = -1;
	private Xfer xfer;
	/**
	 * Pixel row of graphLimitKbps, which is the highest row a slider can reach.
	 */
	private int yGraphLimit;
	private int yMin;
	private int yRateLimit;

	private int yReqMin;

	private int yReqTgt;
	private int yTgt;

	/**
	 * The constructor builds the listeners and computes a first layout; until the component is
	 * displayable, getGraphics returns null and the text-width term of graphX stays 0.
	 */
	public XferGraph() {
		mFaspEventProcessingIntervalMs = ConversionUtils.longFromString(
				System.getProperty("solrafen.fasp-events.processing-interval-ms"), 1000);

		fileTransferListener = new FileTransferListener() {

			@Override
			public void fileSessionEvent(final FileTransferSession.Event eventType, final FileTransferSession session) {
				handleFileSessionEvent(eventType, session);
			}
		};

		oldSize = getSize();
		listener = new MyListener();

		addMouseListener(listener);
		addMouseMotionListener(listener);

		updateCoordinatesAndDataPoints();
	}

	public void addXferGraphListener(final XferGraphListener l) {
		listenerList.add(XferGraphListener.class, l);
	}

	/**
	 * EventListenerList stores its entries as (class, listener) pairs; walking backwards in steps
	 * of two notifies the most recently added listener first.
	 */
	private void fireRequestedMinimumChanged(final long value, final long oldValue) {
		XferGraphEvent e = new XferGraphEvent(this, value, oldValue);
		Object[] listeners = listenerList.getListenerList();

		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == XferGraphListener.class) {
				((XferGraphListener) listeners[i + 1]).requestedMinimumChanged(e);
			}
		}
	}

	private void fireRequestedMinimumChanging(final long value, final long oldValue) {
		XferGraphEvent e = new XferGraphEvent(this, value, oldValue);
		Object[] listeners = listenerList.getListenerList();

		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == XferGraphListener.class) {
				((XferGraphListener) listeners[i + 1]).requestedMinimumChanging(e);
			}
		}
	}

	private void fireRequestedTargetChanged(final long value, final long oldValue) {
		XferGraphEvent e = new XferGraphEvent(this, value, oldValue);
		Object[] listeners = listenerList.getListenerList();

		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == XferGraphListener.class) {
				((XferGraphListener) listeners[i + 1]).requestedTargetChanged(e);
			}
		}
	}

	private void fireRequestedTargetChanging(final long value, final long oldValue) {
		XferGraphEvent e = new XferGraphEvent(this, value, oldValue);
		Object[] listeners = listenerList.getListenerList();

		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == XferGraphListener.class) {
				((XferGraphListener) listeners[i + 1]).requestedTargetChanging(e);
			}
		}
	}

	public long getDomainSizeUs() {
		return domainSizeUs;
	}

	public long getDownLimitKbps() {
		return downLimitKbps;
	}

	public long getUpLimitKbps() {
		return upLimitKbps;
	}

	/**
	 * Rate changes and session ends are always handled; all other events are throttled, so a
	 * stream of progress events causes at most one refresh per interval.
	 */
	private void handleFileSessionEvent(final FileTransferSession.Event eventType, final FileTransferSession session) {
		switch (eventType) {
			// Reading the rates from xfer relies on xfer still being the transfer this listener
			// was registered on.
			case RATE_MODIFICATION: {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						tgtKbps = xfer.getTargetRateKbps();
						minKbps = xfer.getMinimumRateKbps();

						moveTgtSlider(tgtKbps);
						moveMinSlider(minKbps);
						updateCoordinatesAndDataPoints();
					}
				});
				break;
			}
			// After an error or a stop, this graph stops listening to that session, and the last
			// chart stays on screen.
			case SESSION_ERROR:
			case SESSION_STOP: {
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						session.removeListener(fileTransferListener);
						updateCoordinatesAndDataPoints();
					}
				});
				break;
			}
			// For example, with the interval at 1000 ms, events 400 ms and 900 ms after the last
			// refresh are dropped, and one at 1100 ms schedules a refresh.
			default: {
				long time = System.currentTimeMillis();

				if (time - mLastUpdateTimeMs > mFaspEventProcessingIntervalMs) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							updateCoordinatesAndDataPoints();
						}
					});

					// The timestamp is updated on the calling thread as soon as the refresh is
					// posted, not when the refresh runs.
					mLastUpdateTimeMs = time;
				}

				break;
			}
		}
	}

	/**
	 * The listener moves to a new transfer only when the job's current transfer has changed; every
	 * call still ends with a relayout.
	 */
	private void handleJobUpdated() {
		if ((job != null)) {
			if ((xfer == null || (xfer != job.getCurrentXfer()))) {
				if (xfer != null) {
					xfer.removeListener(fileTransferListener);
				}

				xfer = job.getCurrentXfer();

				// A transfer that has not started sending yet, or none at all, gives no live
				// rates, so the rates are taken from the job's own settings.
				if ((xfer == null || xfer.getState() == Session.State.IDLE)
						|| (xfer.getState() == Session.State.CONNECTING)
						|| (xfer.getState() == Session.State.AUTHENTICATING)) {
					if (job instanceof MyHotFolderJob) {
						MyHotFolderJob hfj = (MyHotFolderJob) job;

						reqTgtKbps = hfj.getTargetKbps();
						reqMinKbps = hfj.getMinimumKbps();
						tgtKbps = hfj.getTargetKbps();
						minKbps = hfj.getMinimumKbps();
					} else if (job instanceof MyXferJob) {
						MyXferJob mxj = (MyXferJob) job;
						XferParams params = mxj.getOrder().getXferParams();

						reqTgtKbps = params.targetRateKbps;
						reqMinKbps = params.minimumRateKbps;
						tgtKbps = params.targetRateKbps;
						minKbps = params.minimumRateKbps;
					}
				} else {
					// A running or finished transfer reports its own rates, which replace both the
					// requested values and the actual values.
					reqTgtKbps = xfer.getTargetRateKbps();
					reqMinKbps = xfer.getMinimumRateKbps();
					tgtKbps = xfer.getTargetRateKbps();
					minKbps = xfer.getMinimumRateKbps();
				}

				if (xfer != null) {
					xfer.addListener(fileTransferListener);
				}
			}
		}

		// Also runs when the transfer is unchanged, so job status changes update the slider look
		// and the chart.
		updateCoordinatesAndDataPoints();
	}

	public boolean isDownLimitEnabled() {
		return downLimitEnabled;
	}

	/**
	 * The upload limit applies to uploads and the download limit applies to downloads; with no job
	 * there is no limit line.
	 */
	private boolean isLimitEnabled() {
		if (job == null) { return false; }

		return job.isUpload() ? isUpLimitEnabled() : isDownLimitEnabled();
	}

	/**
	 * The sliders stay disabled unless the job is running, its transfer is transferring, and, for
	 * a hot-folder job, the hot-folder configuration can be written.
	 */
	private boolean isSliderDisabled() {
		return ((job == null) || (xfer == null) || (job.getStatus() != Job.Status.RUNNING)
				|| (xfer.getState() != Session.State.TRANSFERRING)
				|| (!Environment.isHotFolderConfWritable() && (job instanceof MyHotFolderJob)));
	}

	public boolean isUpLimitEnabled() {
		return upLimitEnabled;
	}

	/**
	 * Ignored while the user is dragging, so an outside rate report cannot move the slider out
	 * from under the mouse.
	 */
	public void moveMinSlider(final long kbps) {
		if (selected == null) {
			reqMinKbps = kbps;
			yReqMin = yFromRateKbps(kbps);
			minimumRateString = PrintUtils.stringFromRate(1000.0 * kbps);
			repaint();
		}
	}

	public void moveTgtSlider(final long kbps) {
		if (selected == null) {
			reqTgtKbps = kbps;
			yReqTgt = yFromRateKbps(kbps);
			targetRateString = PrintUtils.stringFromRate(1000.0 * kbps);
			repaint();
		}
	}

	/**
	 * Synchronized on this component; the layout is recomputed here when the size has changed
	 * since the last paint.
	 */
	@Override
	protected synchronized void paintComponent(final Graphics g) {
		super.paintComponent(g);

		if (oldSize.height != getSize().height || (oldSize.width != getSize().width)) {
			updateCoordinatesAndDataPoints();
		}

		oldSize = getSize();

		Graphics2D g2d = (Graphics2D) g;
		Stroke oldStroke = g2d.getStroke();
		Color oldColor = g2d.getColor();
		Color oldBackground = g2d.getBackground();

		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Only an opaque component clears its own area to white; a transparent one lets the parent
		// show through.
		if (isOpaque()) {
			g2d.setBackground(Color.WHITE);
			g2d.clearRect(paintX, paintY, paintWidth, paintHeight);
		}

		// Base lines
		g2d.setColor(Color.LIGHT_GRAY);
		g2d.setStroke(STROKE_DEFAULT);
		// The vertical axis is one pixel left of graphX, and the baseline is one pixel below the
		// lowest rate row.
		g2d.drawLine(graphX - 1, paintY, graphX - 1, graphY + graphHeight + 1);
		g2d.drawLine(graphX - 1, graphY + graphHeight + 1, paintX + paintWidth, graphY + graphHeight + 1);

		// Graph
		if ((dataPointsX != null) && (job != null)) {
			// Uploads and downloads use different colours for the rate history.
			g2d.setColor(job.isUpload() ? LF.ACCENT_COLOR : LF.LIGHT_BASE_COLOR);
			g2d.drawPolyline(dataPointsX, dataPointsY, dataPointsX.length);
		}

		// Rate limit
		if (isLimitEnabled()) {
			// The label is drawn three pixels above the dashed line, starting about 25 pixels left
			// of the graph's horizontal middle.
			g2d.setColor(Color.BLACK);
			g2d.drawString(PrintUtils.stringFromRate(1000.0 * rateLimitKbps), graphX - 25 + (graphWidth / 2),
					yRateLimit - 3);
			g2d.setColor(Color.LIGHT_GRAY);
			g2d.setStroke(STROKE_DASHED);
			g2d.drawLine(graphX, yRateLimit, graphX + graphWidth, yRateLimit);
		}

		// Target
		if (job != null) {
			g2d.setColor(LF.DARK_BASE_COLOR);
			g2d.drawLine(graphX, yTgt, graphX + graphWidth, yTgt);
			// During a drag, the selected slider keeps the position set by the mouse code.
			if (selected == null) {
				sliderTgt.setPointLocation(graphX - 1, yReqTgt);
			}

			if (isSliderDisabled()) {
				sliderTgt.drawDisabled(g2d, this);
			} else {
				sliderTgt.draw(g2d, this);
			}

			g2d.setColor(Color.BLACK);
			// The label is right-aligned two pixels left of the slider and centred on its tip row.
			g2d.drawString(targetRateString, sliderTgt.getX() - StringUtils.width(targetRateString, g2d) - 2,
					sliderTgt.getPointY() + g2d.getFont().getSize() / 2 - 1);
		}

		// Minimum line
		if ((job != null)
				&& ((job.getCurrentXfer() == null) || (job.getCurrentXfer().getPolicy() != Policy.FIXED))) {
			// The minimum line and its slider are left out when the current transfer uses the
			// FIXED policy.
			g2d.setColor(LF.DARK_BASE_COLOR);
			g2d.drawLine(graphX, yMin, graphX + graphWidth, yMin);
			if (selected == null) {
				sliderMin.setPointLocation(graphX - 1, yReqMin);
			}

			if (isSliderDisabled()) {
				sliderMin.drawDisabled(g2d, this);
			} else {
				sliderMin.draw(g2d, this);
			}

			g2d.setColor(Color.BLACK);
			g2d.drawString(minimumRateString, sliderMin.getX() - StringUtils.width(minimumRateString, g2d) - 2,
					sliderMin.getPointY() + g2d.getFont().getSize() / 2 - 1);
		}

		// The stroke, colour and background are restored, because the Graphics object is shared
		// with the painting of other parts.
		g2d.setStroke(oldStroke);
		g2d.setColor(oldColor);
		g2d.setBackground(oldBackground);
	}

	/**
	 * Turns a pixel row into kbps by linear scaling from the baseline. For example, with graphY
	 * 20, graphHeight 160 and graphLimitKbps 10000, row 100 gives (180 - 100) * 10000 / 160 =
	 * 5000.
	 */
	private long rateKbpsFromY(final int y) {
		long rateKbps = ((graphY + graphHeight) - y) * graphLimitKbps / graphHeight;

		// Rows below the baseline would give a negative rate, so they are held at zero.
		if (rateKbps < 0) { return 0; }

		return rateKbps;
	}

	public void removeXferGraphListener(final XferGraphListener l) {
		listenerList.remove(XferGraphListener.class, l);
	}

	/**
	 * Each of these setters relays out the graph at once, so the new window or limit shows without
	 * waiting for a transfer event.
	 */
	public void setDomainSizeUs(final long domainSizeUs) {
		this.domainSizeUs = domainSizeUs;
		updateCoordinatesAndDataPoints();// force update coordinates
	}

	public void setDownLimitEnabled(final boolean downLimitEnabled) {
		this.downLimitEnabled = downLimitEnabled;
	}

	public void setDownLimitKbps(final long downLimitKbps) {
		this.downLimitKbps = downLimitKbps;
		updateCoordinatesAndDataPoints();// update limit line and request
											// sliders
	}

	/**
	 * Setting the same job again does nothing; switching jobs detaches both listeners from the old
	 * job and its transfer before attaching to the new one.
	 */
	public void setJob(final Job job) {
		if (this.job == job) { return; }

		if (this.job != null) {
			this.job.removePropertyChangeListener(jobListener);
			if (xfer != null) {
				xfer.removeListener(fileTransferListener);
				xfer = null;
			}
		}

		this.job = job;

		if (job != null) {
			job.addPropertyChangeListener(jobListener);
			handleJobUpdated();
		} else {
			// With no job and no transfer, the relayout empties the rate history, so the chart is
			// cleared.
			updateCoordinatesAndDataPoints();
		}
	}

	public void setUpLimitEnabled(final boolean upLimitEnabled) {
		this.upLimitEnabled = upLimitEnabled;
	}

	public void setUpLimitKbps(final long upLimitKbps) {
		this.upLimitKbps = upLimitKbps;
		updateCoordinatesAndDataPoints();// update limit line and request
											// sliders
	}

	/**
	 * This method must run after any change to the size, the job, the limits or the rates, because
	 * painting only reads the fields it fills.
	 */
	private void updateCoordinatesAndDataPoints() {
		paintX = getInsets().left;
		paintY = getInsets().top;
		paintWidth = getWidth() - paintX - getInsets().right;
		paintHeight = getHeight() - paintY - getInsets().bottom;

		/******************** Update coordinates. ********************/

		// Compute graphX.
		String s = "";

		// The left margin must fit the longer of the two rate labels.
		if ((targetRateString != null) && (minimumRateString != null)) {
			s = targetRateString.length() > minimumRateString.length() ? targetRateString : minimumRateString;
		}

		int minX = 0;
		Graphics2D g2D = (Graphics2D) getGraphics();

		// getGraphics is null before the component is displayable, and the margin then falls back
		// to the fixed minimum.
		if (g2D != null) { // no graphics before the component is displayable
			minX = StringUtils.width(s, getGraphics());// max length string
			minX += sliderTgt.getWidth() + 2;// slider width
			minX += 3;// graph line offset
		}

		// At least 100 pixels on a Mac and 80 elsewhere are reserved left of the graph for the
		// sliders and their labels.
		graphX = paintX + Math.max(MiscUtils.isMac() ? 100 : 80, minX);// offset
																		// for
																		// sliders
																		// and
																		// strings
		graphY = paintY + 20;// y-offset
		graphWidth = paintWidth - 80;// x-offset
		graphHeight = paintHeight - 40;// y-offset

		// The graph size is stored on the job and only grows here, so that the rate limit and the
		// requested target always fit on the chart.
		if (job != null) {
			rateLimitKbps = job.isUpload() ? upLimitKbps : downLimitKbps;

			if (isLimitEnabled()) {
				if (job.getGraphSizeKbps() < rateLimitKbps) {
					// rate limit > graphSize -> update graphSize
					job.setGraphSizeKbps(rateLimitKbps);
				}
			}

			if (job.getGraphSizeKbps() < reqTgtKbps) {
				job.setGraphSizeKbps(reqTgtKbps);
			}

			graphLimitKbps = job.getGraphSizeKbps();
		}

		// A negative, unset limit is drawn at the top of the graph.
		if (rateLimitKbps < 0) {
			rateLimitKbps = graphLimitKbps;
		}

		// yGraphLimit always equals graphY, because the graph limit maps to the top row.
		yRateLimit = yFromRateKbps(rateLimitKbps);// max line y-position
		yGraphLimit = yFromRateKbps(graphLimitKbps);// lowest position of slider
		// During a drag, the requested slider positions belong to the mouse code and are not
		// overwritten.
		if (selected == null) {
			minimumRateString = PrintUtils.stringFromRate(1000.0 * reqMinKbps);
			targetRateString = PrintUtils.stringFromRate(1000.0 * reqTgtKbps);
			yReqTgt = yFromRateKbps(reqTgtKbps);// requested y-position
			yReqMin = yFromRateKbps(reqMinKbps);// min y-position
		}

		yTgt = yFromRateKbps(tgtKbps);// target y-position
		yMin = yFromRateKbps(minKbps);// minimum y-position

		/******************** Update data points. ********************/
		List<RateHistoryPoint> rateHistory = null;

		if (xfer != null) {
			rateHistory = xfer.getRateHistory();
		}

		// With no transfer or no history, the polyline is emptied and nothing is plotted.
		if ((rateHistory == null) || (rateHistory.size() == 0)) {
			dataPointsX = new int[0];
			dataPointsY = new int[0];
			repaint();
			return;
		}

		// The window ends at the newest sample, so the chart scrolls with time; it starts at zero
		// until that much time has passed.
		long oldestPointUs = rateHistory.get(rateHistory.size() - 1).timeUs - domainSizeUs;

		if (oldestPointUs < 0) {
			oldestPointUs = 0;
		}

		// Find the index of the first element that is inside the chart.
		int startIndex = 0;

		// Samples are assumed to be in time order; the first sample inside the window marks where
		// plotting starts.
		for (int i = 0; i < rateHistory.size(); i++) {
			RateHistoryPoint p = rateHistory.get(i);

			if (p.timeUs > oldestPointUs) {
				startIndex = i;
				break;
			}
		}

		dataPointsX = new int[rateHistory.size() - startIndex];
		dataPointsY = new int[rateHistory.size() - startIndex];

		for (int i = startIndex; i < rateHistory.size(); i++) {
			RateHistoryPoint p = rateHistory.get(i);
			// The time offset is scaled to the graph width. For example, with a window of
			// 400,000,000 µs, the newest sample at 500,000,000 and a sample at 300,000,000, the
			// offset is half the window and x = graphX + graphWidth / 2.
			dataPointsX[i - startIndex] = (int) (((float) p.timeUs - oldestPointUs) / domainSizeUs * graphWidth + graphX
			);
			dataPointsY[i - startIndex] = yFromRateKbps(p.rateKbps);
		}

		repaint();
	}

	/**
	 * The reverse of rateKbpsFromY: with graphY 20, graphHeight 160 and a limit of 10000, a rate
	 * of 5000 gives (5000 * 160 / 10000) + 20 = 100.
	 */
	private int yFromRateKbps(final long rateKbps) {
		// A zero graph limit would divide by zero, so every rate is drawn on the top row.
		if (graphLimitKbps == 0) { return graphY; }

		return (int) ((graphLimitKbps - rateKbps) * graphHeight / graphLimitKbps + graphY);
	}
}
