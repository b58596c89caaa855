/*
 * Loads page images on one background thread so painting never waits on a decode. getImage looks
 * up a hash key in ImageCache; on a miss it appends a five-slot task (message, box, key, {element
 * index, resource id}, size) to the shared queue and returns null, and wakeLoader notifies the
 * queue lock so a sleeping run loop wakes. run walks the queued tasks in order. It decodes and
 * scales those still in the message's load area through decodeWithRetry and decodeAndScale, stores
 * them under their key, bumps the message version and asks the app to repaint, then trims the
 * handled tasks from the front. buildImageIndex and computeImageSize derive the same kind of keys
 * and sizes without decoding anything.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ImageLoader extends Thread {
	/**
	 * Tasks are appended by getImage on the caller's thread and read and removed only by run;
	 * Vector synchronizes each single call, not the index loop as a whole.
	 */
	private Vector queue;
	private Object queueLock;
	/**
	 * Created eagerly but not started; getImage starts the thread on the first cache miss.
	 */
	private static ImageLoader instance = new ImageLoader();

	private ImageLoader() {
		queue = new Vector();
		queueLock = new Object();
	}

	public static ImageLoader getInstance() {
		return instance;
	}

	public final void run() {
		while (true) {
			try {
				// The loop waits only when nothing is queued; the wait has no timeout, so a task
				// added while the thread sleeps is handled only after wakeLoader notifies.
				if (this.queue == null || this.queue.size() == 0) {
					try {
						synchronized (this.queueLock) {
							// checked again under the lock, which wakeLoader takes to notify
							if (this.queue.size() == 0) {
								this.queueLock.wait();
							}
						}
					} catch (InterruptedException ex) {
					}
				}
				// When the platform check passes, the cache is asked to free memory for the first
				// queued message before the pass starts.
				if (Platform.supports(262144)) {
					try {
						ImageCache.ensureInit();
						ImageCache.releaseMemory(1, (Message) ((Object[]) this.queue.elementAt(0))[0]);
					} catch (Throwable ex) {
					}
				}
				// Reset on each pass; if reading a message's view throws, the bounds of the
				// previous task in the pass are reused.
				short originX = -1;
				int originY = -1;
				int width = -1;
				int height = -1;
				int paintDelay = 0;
				long lastPaintTime = System.currentTimeMillis();
				int index;
				for (index = 0; index < this.queue.size(); ++index) {
					try {
						final Object[] task = (Object[]) this.queue.elementAt(index);
						// Entries that are null or not five slots long are still counted by index
						// and so removed at the end without any work.
						if (task != null && task.length == 5) {
							final Message message = (Message) task[0];
							final LayoutBox layoutBox = (LayoutBox) task[1];
							final int elementIndex = ((int[]) task[3])[0];
							final int resourceIndex = ((int[]) task[3])[1];
							final int[] size = (int[]) task[4];
							// Once a message carries bit 1, the rest of this batch is skipped; the
							// tasks queued so far are still removed at the end.
							// (bit 1 of its state, value 2: the page was unloaded, BrowserWindow.releaseItems)
							if (BitUtil.hasFlag(message.state, 2)) {
								index = this.queue.size();
								break;
							}
							try {
								final boolean isExtended = message.isZoomed();
								// A zoomed message is measured from x 0 and its viewTop, with
								// width and height scaled; otherwise its own origin and size are
								// used.
								originX = (isExtended ? 0 : message.originX);
								originY = (isExtended ? message.viewTop : message.originY);
								width = (isExtended ? message.scaleWidth(message.width) : message.width);
								height = (isExtended ? message.scaleHeight(message.height) : message.height);
							} catch (Exception ex2) {
							}
							boolean shouldLoad = false;
							// Only elements inside the load area are decoded; tasks outside it are
							// still removed, so getImage must queue them again on a later miss.
							if (message.isInLoadArea(layoutBox, elementIndex, originX, originY, width, height, 0)) {
								shouldLoad = true;
							}
							if (shouldLoad) {
								ImageCache.ensureInit();
								// The cache key is the hash from imageKey, so an image
								// already decoded under the same bytes, index and size is not
								// decoded again.
								if (ImageCache.get(task[2]) == null) {
									ImageCache.ensureInit();
									ImageCache.put(task[2], decodeWithRetry(message, resourceIndex, size));
								}
							}
							// The version grows for every handled task, decoded or not.
							++message.version;
							// Repaints are throttled to one per 300 ms, plus one at the last task
							// so the final images appear; with tasks finishing at 100 and 250 ms,
							// only the one at the end paints.
							if (System.currentTimeMillis() - lastPaintTime >= 300L) {
								App.getInstance().invalidate(2);
								lastPaintTime = System.currentTimeMillis();
							} else if (index == this.queue.size() - 1) {
								App.getInstance().invalidate(2);
							}
						}
					} catch (Throwable ex3) {
					}
				}
				// The tasks of this pass are removed from the front; tasks added meanwhile stay for
				// the next pass. Tasks skipped by the break are lost.
				while (index-- > 0) {
					this.queue.removeElementAt(0);
				}
			} catch (Throwable ex4) {
			}
		}
	}

	/**
	 * On OutOfMemoryError it frees cache memory for this message and decodes once more. Any
	 * failure yields Drawing.placeholder, so the cache entry is never null and getImage does not
	 * queue that key again.
	 */
	private static Image decodeWithRetry(final Message message, final int resourceId, final int[] size) {
		Image decoded = null;
		try {
			decoded = decodeAndScale(message, resourceId, size);
		} catch (OutOfMemoryError error) {
			try {
				ImageCache.ensureInit();
				ImageCache.releaseMemory(1, message);
			} catch (Throwable ex) {
			}
			try {
				decoded = decodeAndScale(message, resourceId, size);
			} catch (Throwable ex) {
			}
		} catch (Throwable ex2) {
		}
		return (decoded != null) ? decoded : Drawing.placeholder;
	}

	/**
	 * Returns null when the chunk is empty or decoding throws; the result is scaled only when a
	 * size is given and differs from the decoded size.
	 */
	private static Image decodeAndScale(final Message message, final int resourceId, final int[] size) {
		Image image = null;
		try {
			byte[] data;
			if ((data = (byte[]) message.chunks.elementAt(resourceId)) != null) {
				try {
					image = Drawing.decodeImage(data, data.length);
					int width = image.getWidth();
					int height = image.getHeight();
					if (size != null && (height != size[1] || width != size[0])) {
						final int targetW = size[0];
						final int targetH = size[1];
						final Image source = image;
						int srcH = source.getHeight();
						int srcW = source.getWidth();
						final int[] srcBuffer = new int[srcW * srcH];
						source.getRGB(srcBuffer, 0, srcW, 0, 0, srcW, srcH);
						// bilinear scaling in 8.8 fixed point
						final int scaleY = (srcH << 8) / targetH;
						// With a source 2 px wide and a target 4 px wide, scaleX is 512/4 = 128;
						// ox 1 gives srcX 0 and xWeight 128, an even blend of that pixel and its
						// right neighbour. Halving gives a step of 512, so the weight stays 0 and
						// pixels are only sampled.
						final int scaleX = (srcW << 8) / targetW;
						final int[] outBuffer = new int[targetW * targetH];
						for (int oy = 0; oy < targetH; oy++) {
							int srcY = Math.min(oy * scaleY >> 8, srcH);
							int yWeight = oy * scaleY - (srcY << 8);
							for (int ox = 0; ox < targetW; ox++) {
								int srcX = Math.min(ox * scaleX >> 8, srcW);
								int destOffset = targetW * oy + ox;
								int xWeight = ox * scaleX - (srcX << 8);
								// At the right and bottom edges the neighbour is clamped to the
								// last pixel, so edge pixels blend with themselves.
								int srcXNext = Math.min(srcX + 1, srcW - 1);
								int srcYNext = Math.min(srcY + 1, srcH - 1);
								int topLeft = srcBuffer[srcW * srcY + srcX];
								int topRight = srcBuffer[srcW * srcY + srcXNext];
								int bottomLeft = srcBuffer[srcW * srcYNext + srcX];
								int bottomRight = srcBuffer[srcW * srcYNext + srcXNext];
								outBuffer[destOffset] = 0;
								// The four 8-bit channels, alpha at shift 24 down to blue at 0,
								// are blended separately; dividing by 65025 (255 × 255) brings the
								// product of the two weights back to one channel's range.
								for (int ch = 24; ch >= 0; ch -= 8) {
									int value = (((topLeft >> ch & 0xFF) * (255 - xWeight) * (255 - yWeight) + (topRight >> ch & 0xFF) * xWeight * (255 - yWeight) + (bottomLeft >> ch & 0xFF) * (255 - xWeight) * yWeight + (bottomRight >> ch & 0xFF) * xWeight * yWeight) / 65025) << ch;
									outBuffer[destOffset] += value;
								}
							}
						}
						// The final true keeps the blended alpha channel.
						image = Image.createRGBImage(outBuffer, targetW, targetH, true);
					}
				} catch (Exception ex) {
					// A chunk that fails to decode is cleared, so getImage finds no bytes for it
					// and never queues it again.
					message.chunks.setElementAt(null, resourceId);
				}
			}
		} catch (Exception ex2) {
		}
		return image;
	}

	/**
	 * Walks every image-bearing box of the message and collects the cache keys it would produce,
	 * with key and value the same Long. Returns null when the message has no source or has bit 1
	 * set.
	 * (The bit of its state, value 2, that BrowserWindow.releaseItems sets on unloading it.)
	 */
	public static Hashtable buildImageIndex(final Message message) {
		Hashtable index = null;
		if (message != null && message.viewController != null && !BitUtil.hasFlag(message.state, 2)) {
			index = new Hashtable(32);
			int resourceId = -1;
			final boolean isExtended = message.isZoomed();
			// When zoomed, the area spans the scaled content size rather than the view size that
			// run uses.
			final int[] viewArea = new int[] {
					isExtended ? 0 : message.originX, isExtended ? message.viewTop : message.originY,
					isExtended ? message.scaleWidth(message.contentWidth) : message.width,
					isExtended ? message.scaleHeight(message.contentHeight) : message.height };
			// One-slot arrays let findInTree pass back its position: the code reads nodeRef[0]
			// after each call as the index of the found child.
			LayoutBox[] currentBox = new LayoutBox[] { message.rootBox };
			final int[] nodeRef = new int[] { -1 };
			int width = -1;
			int height = -1;
			byte[] entry;
			while ((entry = message.viewController.findInTree(message.rootBox, -281459114167557L, viewArea, currentBox, nodeRef,
					1)) != null) {
				final int styleId = LayoutBox.findStyle(entry);
				// Image elements read their resource from the image or input schema, chosen by
				// kind 3; other elements use style value 51.
				if (Message.isImageKind(entry[0])) {
					resourceId = LayoutBox.readAttribute(entry, (entry[0] == 3) ? Message.imageSchema : Message.imageInputSchema, 0);
					width = currentBox[0].getScaledWidth(message, nodeRef[0]);
					height = currentBox[0].getScaledHeight(message, nodeRef[0]);
				} else if (styleId != -1
						&& (resourceId = message.styles.getValue(styleId, 51)) != -1) {
					final int[] dimensions = Drawing.readImageSize(message.viewController.getBytes(resourceId));
					width = dimensions[0];
					height = dimensions[1];
					// Scale is 8.8 fixed point and is applied only above 256; a 40 px image at
					// scale 384 becomes 60 px.
					if (message.scale > 256) {
						width = dimensions[0] * message.scale >> 8;
						height = dimensions[1] * message.scale >> 8;
					}
				}
				// When the found child is itself a box, the walk continues inside it from its
				// first child.
				if (currentBox[0].children[nodeRef[0]] instanceof LayoutBox) {
					currentBox[0] = (LayoutBox) currentBox[0].children[nodeRef[0]];
					nodeRef[0] = -1;
				}
				if (resourceId == -1 || message.viewController.getBytes(resourceId) == null) {
					continue;
				}
				byte[] imageData;
				if ((imageData = message.viewController.getBytes(resourceId)) == null) {
					continue;
				}
				int imageIndex;
				if (message.isAnimated(resourceId)) {
					imageIndex = message.getFrameChunk(resourceId);
				} else {
					imageIndex = (Integer) message.indexes.elementAt(resourceId);
				}
				final int[] imageSize = computeImageSize(message, entry, imageIndex, width, height);
				final Long cacheKey = Drawing.hashOf(imageData, imageIndex, imageSize[0], imageSize[1]);
				index.put(cacheKey, cacheKey);
			}
		}
		return index;
	}

	/**
	 * When message.hasSize is true, the width and height from style values 42 and 43 are used if
	 * both are positive; otherwise the chunk's own image size is read. A zoomed message scales
	 * both through scaleX and keeps each at least 1. Without hasSize the fallback size is returned
	 * unchanged.
	 */
	public static int[] computeImageSize(final Message message, final byte[] boxData, final int resourceId, final int fallbackWidth,
			final int fallbackHeight) {
		int[] size;
		if (message.hasSize()) {
			final int attrId = LayoutBox.findStyle(boxData);
			int styleWidth = 0;
			int styleHeight = 0;
			if (attrId != -1) {
				styleWidth = LayoutBox.getStyleValue(42, attrId, message, 0);
				styleHeight = LayoutBox.getStyleValue(43, attrId, message, 0);
			}
			if (styleWidth > 0 && styleHeight > 0) {
				size = new int[] { styleWidth, styleHeight };
			} else {
				size = Drawing.readImageSize((byte[]) message.chunks.elementAt(resourceId));
			}
			if (message.isZoomed()) {
				size[0] = Math.max(message.scaleX(size[0]), 1);
				size[1] = Math.max(message.scaleX(size[1]), 1);
			}
		} else {
			size = new int[] { fallbackWidth, fallbackHeight };
		}
		return size;
	}

	public static void clearImageCache() {
		ImageCache.ensureInit();
		// A null message frees cache memory without tying it to one page.
		ImageCache.releaseMemory(1, null);
	}

	/**
	 * Returns the cached image or null. A null return on a miss means the task is queued and the
	 * caller draws without it until run repaints.
	 */
	public static Image getImage(final Message message, final LayoutBox layoutBox, final int elementIndex, final int flags, final int resourceIndex,
			int[] size, final boolean cached) {
		Image image = null;
		if (BitUtil.hasFlag(flags, 1)) {
			final String resName = StringDecoder.decode((byte[]) message.names.elementAt(resourceIndex));
			// A named resource such as "ext:li:5" loads string-table image 5; a suffix that does
			// not parse gives 0.
			if (!StringUtil.isBlank(resName) && resName.startsWith("ext:li:")) {
				image = StringTable.getImage(StringUtil.parseInt(resName.substring("ext:li:".length()), 0));
			}
		} else {
			int resourceId = -1;
			Object previous;
			// Animated resources map to their current frame chunk, so each frame gets its own
			// cache key.
			if ((previous = message.indexes.elementAt(resourceIndex)) != null) {
				if (message.isAnimated(resourceIndex)) {
					resourceId = message.getFrameChunk(resourceIndex);
				} else {
					resourceId = (Integer) previous;
				}
			}
			if (resourceId >= 0 && resourceId < message.chunks.size() && message.chunks.elementAt(resourceId) != null) {
				if (!cached) {
					// When the caller's size is not trusted as cached, it is recomputed from the
					// element's segment, with the given size only as the fallback.
					size = computeImageSize(message, Message.getSegment(layoutBox, elementIndex), resourceId, size[0], size[1]);
				}
				Object key = imageKey(message, resourceId, size);
				ImageCache.ensureInit();
				image = (Image) ImageCache.get(key);
				try {
					if (image == null && key != null) {
						if (key != null) {
							try {
								// The thread is created again if it was cleared and started on
								// first use; an exception from start is swallowed.
								if (instance == null) {
									instance = new ImageLoader();
								}
								if (!instance.isAlive()) {
									instance.start();
								}
							} catch (Exception ex) {
							}
							instance.queue.addElement(new Object[] { message, layoutBox, key, new int[] { elementIndex, resourceId }, size });
						}
					}
				} catch (Exception ex2) {
				}
			}
		}
		return image;
	}

	/**
	 * The cache key of an image: a hash of the bytes, resource id and target size; no image is
	 * decoded.
	 */
	public static Object imageKey(final Message message, final int resourceId, final int[] size) {
		final byte[] data = (byte[]) message.chunks.elementAt(resourceId);
		return Drawing.hashOf(data, resourceId, size[0], size[1]);
	}

	public static void wakeLoader() {
		// Notifies only when work is waiting; notify must run while holding queueLock or Java
		// throws IllegalMonitorStateException.
		if (instance != null && instance.queue != null && instance.queue.size() > 0) {
			synchronized (instance.queueLock) {
				instance.queueLock.notify();
			}
		}
	}
}
