/*
 * Builds a popup that lists up to four servers from a table. Each server gets a title and
 * description text pair with its own button, and a privacy-link button and a fifth button sit at
 * the bottom. run, on its own thread, passes the table to loadServers, which filters rows by key
 * prefix and region and fills the parallel slot arrays before calling layoutContent. layoutContent
 * measures the text groups into savedBounds and contentHeight2, and setBounds then uses those
 * values to stack the rows. Tapping a non-trial entry records its key with a login name in
 * Config.activity and moves focus.
 */
package com.quarania.and;

/**
 * Панель списка серверов. Содержит группы WrappedText и
 * кликабельные кнопки для выбора сервера.
 */
public class ServerListPanel extends FigurePainter implements Runnable {
	/**
	 * Key prefixes that loadServers uses to decide which server rows are hidden.
	 */
	static String usMobilePrefix = "usmobile";
	static String usDesktopPrefix = "usmobdesk";
	static String usMobileUpPrefix = "usmobup";
	static String ukSlot1Prefix = "uksl1i";
	static String ukSlot6Prefix = "uksl6i";
	/**
	 * Number of filled slots, from 0 to 4. Every per-entry loop stops here, so slots past it are
	 * ignored even if they still hold older text.
	 */
	int count;
	public Desktop screen;
	Config controller;
	/**
	 * Two groups per entry: index 2*i holds the numbered title and 2*i+1 holds the description.
	 */
	WrappedText[] itemGroups;
	ChartRow[] entryPanels;
	String[] serverKeys;
	/**
	 * True for slots whose row had status "0" and column 7 equal to "1"; onTouch ignores taps on
	 * those slots.
	 */
	boolean[] trialFlags;
	/**
	 * Width cap for entry buttons. It starts at four descent lines and is recomputed by
	 * layoutContent.
	 */
	int contentHeight2;
	ChartRow privacyLink;

	public ServerListPanel(Desktop screen, Config controller) {
		this.screen = screen;
		this.controller = controller;

		widgetState = 40;
		pivotX = -1;
		setScrollOffset(5, 5);
		listening = true;
		itemGroups = new WrappedText[8];
		entryPanels = new ChartRow[5];
		serverKeys = new String[4];
		trialFlags = new boolean[4];

		for (int i = 0; i < 4; ++i) {
			entryPanels[i] = new ChartRow(4, "", this);
			entryPanels[i].setScrollOffset(5, 5);
			entryPanels[i].iconIndex = Skin.active.dark
					? 13408512
					: 6697728;
			entryPanels[i].highlighted = true;
			itemGroups[i << 1] = new WrappedText();
			itemGroups[(i << 1) + 1] = new WrappedText();
		}

		// Slot 4 is a separate button with id 5. It is not tied to a server row and is only placed
		// at the bottom.
		entryPanels[4] = new ChartRow(5,
				RequestNames.spareSuffixes[48], this);
		entryPanels[4].setScrollOffset(5, 5);
		contentHeight2 = Font.descentLine << 2;
		privacyLink = new ChartRow(6,
				"Privacy Policy & Terms of Use", this);
	}

	/** Пересчитывает лейаут по границам родителя и возвращает ширину содержимого. */
	@Override
	public int measure(Graphics g, int[] area, int mode) {
		if ((this.widgetState == 40 || this.widgetState == 47)
				&& this.parentWidget != null) {
			this.layoutContent(this.parentWidget.bounds, false, true, mode);
		}

		// Index 2 of savedBounds is the content width computed in layoutContent.
		return this.savedBounds[2];
	}

	@Override
	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		int glyph = Font.glyphHeight;
		int line = Font.lineSpacing;
		int pad = Font.doubleHeight;
		int buttonH = Font.descentLine;
		int row = 0;
		// offset adds one button height per shown entry, so each later group is pushed below every
		// earlier button.
		int offset = buttonH + pad;

		int lines;
		int part;
		for (int entry = 0; entry < this.count; ++entry) {
			boolean shown = false;

			for (part = 0; part < 2; ++part) {
				WrappedText group = this.itemGroups[(entry << 1) + part];
				lines = group.lineCount;
				Component[] items = group.elements;
				if (items != null) {
					int k;
					for (k = 0; k < lines; ++k) {
						if (items[k].name != null) {
							// Items inside a group are positioned relative to that group, one per
							// text line.
							items[k].setBounds(pad,
									pad + k * line, width - pad,
									line - glyph);
							if (part == 0) {
								items[k].setScrollOffset(5, 5);
							} else {
								items[k].setScrollOffset(8, 0);
							}
						}
					}

					group.setBounds(pad, pad + row * line + offset,
							width - pad, line * lines);
					// row counts text lines so far, plus one per button. For example, a 2-line
					// title and a 1-line description give row 3 before the first button is placed.
					row += lines;
					shown = true;
				}
			}

			if (shown) {
				// The button goes under its entry's groups, and its width is capped at
				// contentHeight2 or the padded width, whichever is smaller.
				this.entryPanels[entry].setBounds(pad,
						pad + glyph + row * line + offset + pad,
						MathUtil.min(this.contentHeight2,
								width - pad - pad), buttonH);
				offset += buttonH;
				++row;
			}
		}

		// The footer is laid out from the bottom edge: the privacy link two bottom lines up and
		// button 4 in the last line.
		this.privacyLink.setBounds(0, height - Font.bottomLine * 2, width,
				Font.lineSpacing);
		this.entryPanels[4].setBounds(0, height - Font.bottomLine, width,
				Font.descentLine);
	}

	@Override
	public void setTouchDown(int x, int y, int width, int height, boolean pressed) {
		Desktop host = this.findRootHost();
		// Dragging happens only when no child is under the touch and the panel's root host is the
		// main screen.
		if (this.findTouchWidget(0) == null && host == Config.rootScreen) {
			this.dragTo(x, y, width, height);
		}

	}

	/** Рисует фон, заголовок и разделительные линии сверху и снизу. */
	@Override
	public void paint(Graphics g, int mode, int[] clip, int flags,
			FigurePainter source) {
		int width = this.bounds[2];
		int height = this.bounds[3];
		int glyph = Font.glyphHeight;
		int pad = Font.doubleHeight;
		int headerH = Font.bottomLine + pad;
		g.setColor(g.stroke.tones[5].fillColor);
		g.drawLine(0, 0, width, height);
		g.setColor(g.stroke.tones[8].lineColor);
		g.setFont(Font.leftFonts[0]);
		g.drawStringAt(RequestNames.spareSuffixes[44],
				pad + pad, headerH - pad - glyph);
		super.paint(g, mode, clip, flags, source);
		if (this.entryPanels != null && this.entryPanels[0] != null) {
			int thickness = Font.quarterHeight;
			// A thickness above 1 is reduced by one. For example, a quarter height of 3 draws
			// 2-pixel separator lines.
			if (thickness > 1) {
				--thickness;
			}

			g.drawArc(g.stroke.tiles[1], 0, headerH, width,
					thickness, 0);
			g.drawArc(g.stroke.tiles[1], 0,
					this.bounds[3] - headerH, width, thickness, 0);
		}

		super.paint(g, mode, clip, flags, source);
	}

	@Override
	public void onTouch(ActionEvent event) {
		Object source = event.getSource();
		String login = null;
		if (source == this.privacyLink) {
			if (this.controller != null) {
				this.controller.openLink((HttpLink)null,
						"http://company.example/privacy");
			}

		} else {
			if (source != this.entryPanels[4]) {
				for (int i = 0; i < this.count; ++i) {
					if (source == this.entryPanels[i]) {
						if (!this.trialFlags[i]) {
							// The current login name is used only when the root screen state is
							// non-negative; otherwise the default login name is used.
							if (Config.rootScreen.getState() >= 0) {
								login = Config.loginName;
							}

							if (login == null) {
								login = Config.defaultLoginName;
							}

							if (login != null) {
								Config.activity.put(
										this.serverKeys[i], login);
								this.findRootHost().setFocus(this,
										true);
							}
						}
						break;
					}
				}
			} else {
				this.findRootHost().setFocus(this, true);
			}

		}
	}

	/**
	 * Вычисляет лейаут всех строк серверов через WrappedText.layout,
	 * затем делегирует в setBounds или resize.
	 */
	@Override
	public void layoutContent(int[] bounds, boolean focusFirst, boolean resize,
			int mode) {
		// This runs under lock because run calls it through loadServers on its own thread.
		synchronized (lock) {
			int descent = Font.descentLine;
			int[] absolute = ((Desktop) Config.rootScreen).getViewport();
			int halfW = descent << 2;
			int w = this.count << 1;
			int listW = 0;
			// Total height starts at four descent lines of room for the header and footer, then
			// adds each group's height.
			int totalH = descent << 2;

			for (int i = 0; i < w; ++i) {
				WrappedText group = this.itemGroups[i];
				group.layout(absolute, i == 0 && focusFirst, this,
						false, false, 0, mode, false);
				totalH += group.height;
				listW = MathUtil.max(listW,
						group.contentHeight3);
				// Even indexes are title groups. Entry i/2's button is shown with its title, and
				// the title's measure feeds the button width cap.
				if (i % 2 == 0) {
					this.showChild(this.entryPanels[i >> 1],
							true);
					halfW = MathUtil.max(halfW,
							group.contentHeight3);
				}

				this.showChild(group, true);
			}

			this.showChild(this.privacyLink, true);
			this.showChild(this.entryPanels[4], true);
			this.savedBounds[3] = totalH;
			this.savedBounds[2] = listW;
			this.contentHeight2 = halfW;
			if (resize) {
				Desktop host = this.findRootHost();
				// When hosted somewhere other than the root screen, the host places the panel at
				// the measured size; otherwise the panel resizes itself in place.
				if (host != null && host != Config.rootScreen) {
					host.placeChild(this, this.tagWidget, 0,
							0, listW, totalH);
				} else {
					this.setBounds(this.bounds[0], this.bounds[1],
							listW, totalH);
				}
			}

		}
	}

	/**
	 * Разбирает таблицу серверов, отбирает строки по префиксам (не более
	 * четырёх), заполняет entryPanels/itemGroups и вызывает refresh.
	 */
	public void loadServers(String[][] servers) {
		String[] regions;
		// Entry 49 holds the region list, so reading it needs at least 50 entries. Without it, no
		// rows are loaded and count keeps its old value.
		if (RequestNames.spareSuffixes.length > 49) {
			regions = Config.split(RequestNames.spareSuffixes[49], "/");
		} else {
			regions = null;
		}

		if (servers != null && regions != null) {
			// At most four rows are read, matching the four server slots.
			int limit = MathUtil.min(servers.length, 4);
			this.clearChildren(false);
			boolean seenMobile = false;
			boolean seenDesktop = false;
			boolean seenMobileUp = false;
			boolean seenUkSlot6 = false;

			int row;
			for (row = 0; row < limit; ++row) {
				String key = servers[row][0];
				if (key != null) {
					// The first pass only records which prefixes occur among trial rows; nothing
					// is added yet.
					boolean trial = "0".equals(servers[row][6])
							&& "1".equals(servers[row][7]);
					if (trial) {
						if (key.startsWith(usMobilePrefix)) {
							seenMobile = true;
						} else if (key
								.startsWith(usDesktopPrefix)) {
							seenDesktop = true;
						} else if (key
								.startsWith(usMobileUpPrefix)) {
							seenMobileUp = true;
						} else if (key
								.startsWith(ukSlot6Prefix)) {
							seenUkSlot6 = true;
						}
					}
				}
			}

			// Какие префиксы скрыть, зависит от уже найденных строк
			boolean hideMobileUp;
			boolean hideDesktop;
			boolean hideMobile;
			// Worked cases: a trial desktop row hides mobile and mobile-up rows. Trial mobile or
			// mobile-up rows without a desktop row hide desktop rows. With none of these, only
			// mobile-up rows end up hidden, because of the override below.
			if (seenDesktop) {
				hideMobileUp = true;
				hideDesktop = false;
				hideMobile = true;
			} else if (!seenMobile && !seenMobileUp) {
				hideMobileUp = false;
				hideDesktop = false;
				hideMobile = false;
			} else {
				hideDesktop = true;
				hideMobile = false;
				hideMobileUp = false;
			}

			boolean hideUkSlot1 = seenUkSlot6;
			if (!seenMobile && !seenMobileUp) {
				hideMobileUp = true;
			}

			int added = 0;

			for (row = 0; row < limit; ++row) {
				String key = servers[row][0];
				if (key != null && (!hideUkSlot1
						|| !key.startsWith(ukSlot1Prefix))
						&& (!hideMobile || !key
								.startsWith(usMobilePrefix))
						&& (!hideDesktop || !key
								.startsWith(usDesktopPrefix))
						&& (!hideMobileUp || !key
								.startsWith(usMobileUpPrefix))) {
					int region = -1;

					// Regions are prefix/suffix pairs from the split list; a trailing unpaired
					// entry is never matched. With {"ab","X","cd",""}, key "cd7" matches i = 2 and
					// gets a blank suffix.
					for (int i = 0; i + 1 < regions.length; i += 2) {
						if (regions[i] != null && key
								.startsWith(regions[i])) {
							region = i;
							break;
						}
					}

					// Rows without a matching region prefix take no slot, so added can stay below
					// the number of rows read.
					if (region != -1) {
						this.serverKeys[added] = key;
						this.itemGroups[added << 1].setText(
								new StringBuilder(
										String.valueOf(added + 1))
												.append(". ")
												.append(servers[row][1])
												.toString(),
								"|");
						this.itemGroups[(added << 1) + 1].setText(
								servers[row][2], "|");
						String status = servers[row][6];
						boolean trial = "0".equals(status) && "1"
								.equals(servers[row][7]);
						boolean pending = "1".equals(status)
								|| "2".equals(status);
						this.trialFlags[added] = trial;
						// Non-trial rows take label prefix 45 and trial rows take 46, followed by
						// column 3.
						int labelIndex = trial ? 5 : 4;
						String base = new StringBuilder(
								String.valueOf(
										RequestNames.spareSuffixes[labelIndex
												+ 41]))
														.append(servers[row][3])
														.toString();
						String label;
						// A pending status of "1" or "2" appends entry 47 instead of the region
						// suffix; a blank suffix leaves the base label alone.
						if (pending) {
							label = new StringBuilder(
									String.valueOf(base))
											.append(RequestNames.spareSuffixes[47])
											.toString();
						} else if (regions[region
								+ 1] != null
								&& regions[region + 1].trim()
										.length() > 0) {
							label = new StringBuilder(String
									.valueOf(base))
											.append(" /")
											.append(regions[region
											                + 1])
													.toString();
						} else {
							label = base;
						}

						this.entryPanels[added].setName(label);
						// The button colour is chosen from trial, pending or normal status, and
						// its brightness is shifted by 51 on a dark skin.
						this.entryPanels[added].iconIndex = ColorTone
								.adjustBrightness(
										trial ? 26282
												: pending
												? 11167232
														: 11175936,
												Skin.active.dark
												? 51
														: 0);
						this.entryPanels[added].highlighted = true;
						++added;
					}
				}
			}

			// count is set only after all slots are filled, so per-entry loops never read slots
			// from this pass that are only partly set.
			this.count = added;
		}

		// Layout runs even when nothing was loaded, with the first group focused and no resize.
		this.layoutContent(((Desktop) Config.rootScreen)
				.getViewport(), true, false, 0);
	}

	/**
	 * Фоновый поток: загружает серверы и ждёт, пока список не станет
	 * непустым (каждые 100 мс, не более 2400 попыток), затем
	 * показывает панель в центре экрана.
	 */
	@Override
	public void run() {
		this.loadServers(Config.activity.getTable());
		int attempts = 0;

		// The loop polls every 100 ms for at most 2400 attempts, about four minutes, and an
		// interrupt ends it without showing anything.
		while (attempts < 2400 && this.count <= 0) {
			try {
				Thread.sleep(100L);
				++attempts;
			} catch (InterruptedException e) {
				return;
			}
		}

		if (this.count > 0) {
			// The subtraction binds before the shift, so this centers the popup. For example, a
			// screen width of 480 and a content width of 300 give left = 90.
			int left = this.screen.bounds[2]
					- this.savedBounds[2] >> 1;
			int top = this.screen.bounds[3]
					- this.savedBounds[3] >> 1;
			this.screen.showPopup(this, this.screen,
					left + this.screen.absoluteBounds[0],
					top + this.screen.absoluteBounds[1], 6, (String) null);
		}

	}
}
