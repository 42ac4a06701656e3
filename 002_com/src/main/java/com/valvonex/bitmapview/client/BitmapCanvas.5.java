package com.valvonex.bitmapview.client;

import com.valvonex.bitmapview.client.markup.Annotation;
import com.valvonex.bitmapview.client.markup.PointAnnotation;
import com.valvonex.core.DoubleRect;
import com.valvonex.core.Log;
import com.valvonex.core.MessageException;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.beans.PropertyVetoException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Stack;
import java.util.Vector;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;

/**
 * 페이지 이미지 캔버스 (annotation 도구, 오버레이, 히스토리 포함)
 */
public class BitmapCanvas extends JComponent {
    private static boolean initialized = false;
    public static boolean enabled = true;
    final boolean xorDrawing = !MainApplet.runningAsApplication || !MainApplet.isMac();

    private FadeFilter fadeLight = new FadeFilter(1);
    private FadeFilter fadeDark = new FadeFilter(3);

    String label;
    private Frame parentFrame;
    JDesktopPane desktop = null;
    private JDesktopPane modalDesktop = null;
    int originX, originY;

    private static int mtAll = -1;
    private static int mtNone = 0;
    private static int mtZoom = 2;
    private static int mtPan = 1;
    private static int mtOrg = 3;
    private static int modeDraw = 5;
    private static int mlText = 6;
    private static int mtRectangle = 7;
    private static int mtArrow = 8;
    private static int modePolygon = 9;
    private static int modeErase = 10;
    private static int modeSelect = 11;
    private static int modeCrop2 = 12;
    private static int zoom2 = 13;
    private static int modeMarker = 14;
    private static int modeLast = 17;

    private int pendingRequest;
    public UserSettings settings;
    // 현재 도구 모드
    int mode;
    int drag = 0;
    Point2D.Double center = null;
    boolean dragging, busy2;
    boolean axisVisible, busy3;
    boolean readOnly, dirty2;
    Point origin = new Point(0, 0);
    BitmapPanel2 imageSource = null;
    boolean autoFit = true;
    ImageRegion selection = null;

    boolean showGrid = false;
    private int currentLevel = 0;

    // fireRepaintListeners() 재진입 방지
    private boolean keyDown = false;
    // 현재 화면 상태
    ViewState2 viewState = new ViewState2(this);
    // 뒤로 가기용 이전 상태들
    Stack history = new Stack();
    // 앞으로 가기용 상태들
    Stack redoStack = new Stack();
    private ViewCallback globalListener = new ImageReadyListener(this);
    Stroke2 cropPoint = new Stroke2(0);

    Stroke2 marqueeTool = new Stroke2(1);

    Stroke2 closeTask = new Stroke2(4);

    Stroke2 activeSelection = new Stroke2(2);
    Stroke2 focusOverlay = new Stroke2(0);
    Thread worker = null;
    PageViewer document = null;
    // 캔버스 상태 listeners
    Vector listeners = new Vector(1, 1);

    Point pressPoint = new Point();

    Point2D.Double panOffset = new Point2D.Double();
    boolean cursorOverride = false;

    // 지정한 점을 중심으로 줌을 변경한 새 상태를 만들어 화면 상태에 대입
    private void setZoomAt(Point point, int action, boolean notify, boolean refresh)
            throws MessageException, IOException, InterruptedException, URISyntaxException {
        ViewState2 oldState = this.viewState;
        ViewState2 newState = oldState.copy((Vector) null);

        if (newState.pageState == null) return;
        if (newState.getView() == null) {
            return;
        }

        switch (action) {
            // 줌아웃
            case -1:
                if (!document.isSingleLayerView()) {
                    newState.pageState.resX /= 2;
                    newState.pageState.resY /= 2;
                } else {
                    newState.setZoom(Math.max(newState.pageState.resX / 1.4, 0.0001));
                }
                break;

            // 줌인
            case 1:
                if (!document.isSingleLayerView()) {
                    newState.pageState.resX *= 2;
                    newState.pageState.resY *= 2;
                } else {
                    newState.setZoom(Math.min(newState.pageState.resX * 2.8, 10000));
                }
                break;

            // 뷰 사이즈에 맞춰 줌 2, 3
            case 2:
            case 3:
                newState.zoomToFit(action);
                break;

            case 4:
                if (document.isSingleLayerView()) {
                    newState.setZoom(newState.cachedView.resX);
                }
                break;

            // 설정된 배율로 줌
            case 6: {
                double scale = settings.getDoubleSetting(72, 2.834645669291339);
                newState.pageState.resX = scale;
                newState.pageState.resY = scale;
                break;
            }
        }

        if (action != 0 && newState.pageState.resX == this.viewState.pageState.resX) {
            return;
        }

        // 줌 중심
        Point2D.Double c = this.viewState.toPage(point);
        if (Log.enabled) Log.log("Center is now " + c);

        Dimension vs = this.getViewSize();
        if (newState.isRotated()) vs = new Dimension(vs.height, vs.width);

        DoubleRect newRect = newState.getBounds();
        int h = (int) Math.ceil(newRect.getWidth() * newState.pageState.resX);
        int v = (int) Math.ceil(newRect.getHeight() * newState.pageState.resY);

        int realVSize = vs.height;

        // 이미지가 뷰보다 크면 스크롤바(16) 공간을 확보
        if (h > vs.width) vs.height -= 16;
        if (v > vs.height) vs.width -= 16;
        if (h > vs.width) vs.height = realVSize - 16;

        // 새로운 화면 상태 정의
        newState.pageState.sizeX = vs.width / newState.pageState.resX;
        newState.pageState.sizeY = vs.height / newState.pageState.resY;
        newState.pageState.posX = c.getX() - newState.pageState.sizeX / 2;
        newState.pageState.posY = c.getY() - newState.pageState.sizeY / 2;

        newState.clampToBounds();

        if (newState.pageState.sizeX == 0 || newState.pageState.sizeY == 0) return;

        this.setViewState(newState, notify, true, refresh);
    }

    // 뷰가 차지하는 실제 사이즈
    final Dimension getViewSize() {
        Dimension vs;
        BitmapPanel2 panel = this.imageSource;
        vs = new Dimension();
        if (panel == null) vs = getSize();
        else vs = panel.getSize();
        vs.setSize(vs.width - 1, vs.height - 1);
        return vs;
    }

    // 현재 document 또는 화면 상태의 이미지 속성으로 새 화면 상태를 구성

    public final void snapshotState(boolean notify)
            throws MessageException, IOException, InterruptedException, URISyntaxException
    {
        if (document == null) return;

        ImageRegion view;
        ViewState2 oldState = this.viewState;
        ViewState2 newState = oldState.copy((Vector) null);
        view = newState.getView().copy((Vector) null);

        // Set up the image properties
        if (this.viewState.pageState == null) {
            view.displayMode = document.getToolMode();
            view.displayLevel = document.getScale();
            view.dcm = document.getScaleMode();
            view.negate = document.negated;
            view.virtualFrameBuffer = document.virtualFrameBuffer;
            view.seamlessCheck = document.seamlessCheck;
            view.seamlessOverlap = document.seamlessOverlap;
            view.seamBox = DoubleRect.copyOf(document.getSeamRect());
            view.singleSepBlack = document.getPageSet().singleSepBlack;
            view.colorMatching = document.colorMatching;
            view.layerSettings = document.layerSettings;
        } else {
            view.negate = this.viewState.pageState.negate;
            view.virtualFrameBuffer = this.viewState.pageState.virtualFrameBuffer;
            view.colorMask = this.viewState.pageState.colorMask;
            view.overprintColor = this.viewState.pageState.overprintColor;
            view.viewTransform.copyFrom(this.viewState.pageState.viewTransform);
            view.enableBackground = this.viewState.pageState.enableBackground;
            view.backgroundColor = this.viewState.pageState.backgroundColor;
            view.displayMode = this.viewState.pageState.displayMode;
            view.displayLevel = this.viewState.pageState.displayLevel;
            view.dcm = this.viewState.pageState.dcm;
            view.seamlessCheck = this.viewState.pageState.seamlessCheck;
            view.seamlessOverlap = this.viewState.pageState.seamlessOverlap;
            view.seamBox = DoubleRect.copyOf(this.viewState.pageState.seamBox);
            view.singleSepBlack = this.viewState.pageState.singleSepBlack;
            view.colorMatching = this.viewState.pageState.colorMatching;

            for (int i = 0; i < view.halftoneColors.length; i++) view.halftoneColors[i] = this.viewState.pageState.halftoneColors[i];
            view.layerSettings = this.viewState.pageState.layerSettings;
        }

        // 이전 상태가 없고 seamless 모드이면 상태를 먼저 대입한 뒤 다시 구성
        if (this.viewState.pageState == null && view.seamlessCheck) {
            newState.pageState = view;
            this.viewState = newState;
            snapshotState(notify);
            return;
        }
        newState.pageState = view;

        newState.zoomToFit(5);
        setViewState(newState, notify, true, false);

        this.setAnchor((Point) null);
    }

    public final void refreshState()
            throws MessageException, IOException, InterruptedException, URISyntaxException
    {
        snapshotState(true);
    }

    // 주어진 상태로 화면을 바꾸고 그 설정을 document에 모두 대입
    private void changeState2(ViewState2 state, boolean notify, boolean refresh)
            throws MessageException, PropertyVetoException, IOException, InterruptedException, URISyntaxException
    {
        if (Log.enabled)
            Log.log("changeState(" + notify + "," + refresh + ") from " +
                    this.viewState.scrollX + "," + this.viewState.scrollY + " to " +
                    state.scrollX + "," + state.scrollY);

        state.copyFrom(true);
        this.setViewState(state, notify, refresh, false);

        // page scroll 설정
        document.setScroll(viewState.scrollX, viewState.scrollY,
                viewState.pageState.virtualFrameBuffer);

        // negation 설정
        if ( viewState.pageState.negate != document.negated )
            document.toggleNegate();

        // overprint 설정
        document.setOverprint(this.viewState.pageState.overprintColor);

        //  view 설정
        document.setViewSettings(this.viewState.pageState.viewTransform);

        // background 설정
        document.setBackground(this.viewState.pageState.enableBackground,
                this.viewState.pendingFlag,
                this.viewState.pageState.backgroundColor);

        this.notifyBoundsChanged();

        //  halftone color 설정
        document.setHalftoneColors(this.viewState.pageState.halftoneColors);

        // display mode 설정
        document.setToolMode(this.viewState.pageState.displayMode);

        document.setColorLevels(viewState.pageState.dcm,
                viewState.pageState.displayLevel);

        // seamless 설정
        document.setSeamless(viewState.pageState.seamlessCheck,
                viewState.pageState.seamlessOverlap,
                viewState.viewSize,
                viewState.pageState.seamBox,
                viewState.selectionMode);

        document.setSingleSeparation(this.viewState.pageState.singleSepBlack);

        document.setViewAnchor(this.viewState.viewAnchor);

        // crop 설정
        document.setCropRect(viewState.cropX,
                viewState.cropY,
                viewState.cropWidth,
                viewState.cropHeight);

        // 플래그 설정 'a'
        document.setFlagA(this.viewState.flagA, false || true);

        // 플래그 설정 'b'
        document.setFlagB(viewState.flagB, false || true);

        // Set the current view/page
        document.setCurrentPage(this.viewState.primaryIndex);

        document.setPageSubIndex(this.viewState.secondaryIndex);

        document.setReadOnly(this.viewState.resetFlag);
    }

    // 화면 상태의 negation 설정이 document와 다르면 document 쪽을 전환
    private void updateSelectionTools()
            throws MessageException, IOException, InterruptedException, URISyntaxException
    {
        if (viewState.pageState.negate != document.negated) {
            document.toggleNegate();
        }
    }

    // ImageRegion에 세팅된  page scroll을 document에 대입

    private void syncViewPosition()
            throws MessageException, IOException, InterruptedException, URISyntaxException
    {
        document.setScroll(viewState.scrollX, viewState.scrollY,
                viewState.pageState.virtualFrameBuffer);
    }

    // ImageRegion 에 세팅 된 overprint 설정을 document에 대입

    private void syncOverprint()
            throws MessageException, IOException, InterruptedException, URISyntaxException
    {
        document.setOverprint(viewState.pageState.overprintColor);
    }

    // ImageRegion에 세팅 된 view 설정을 document에 대입
    private void syncViewSettings()
            throws MessageException, IOException, InterruptedException, URISyntaxException
    {
        document.setViewSettings(viewState.pageState.viewTransform);
    }

    // ImageRegion에 세팅 된 background 설정을 document에 대입
    private void syncBackground()
            throws MessageException, IOException, InterruptedException, URISyntaxException
    {
        document.setBackground(viewState.pageState.enableBackground, viewState.pendingFlag,
                viewState.pageState.backgroundColor);
        this.notifyBoundsChanged();
    }

    // 화면 상태의 page를 document에 대입
    private void syncPage()
            throws PropertyVetoException  {
        document.setCurrentPage(viewState.primaryIndex);
    }

    // 화면 상태의 sub-view를 document에 대입
    private void syncSub()
            throws PropertyVetoException
    {
        document.setPageSubIndex(viewState.secondaryIndex);
    }

    // 화면 상태의 read-only 설정을 document에 대입
    private void syncReadOnly()
    {
        document.setReadOnly(viewState.resetFlag);
    }

    // ImageRegion에 세팅 된 Halftone color 설정을 document에 대입
    private void syncHalftone()
            throws MessageException, IOException, InterruptedException, URISyntaxException
    {
        document.setHalftoneColors(viewState.pageState.halftoneColors);
    }

    // ImageRegion에 세팅 된 display mode 설정을 document에 대입
    private void syncToolMode()
            throws MessageException, PropertyVetoException, IOException, InterruptedException, URISyntaxException
    {
        document.setToolMode(viewState.pageState.displayMode);
    }

    private void syncColorLevels()
            throws MessageException, IOException, InterruptedException, URISyntaxException
    {
        document.setColorLevels(viewState.pageState.dcm,
                viewState.pageState.displayLevel);
    }

    // ImageRegion에 세팅 된 seamless 설정을 document 에 대입
    private void syncSeamless()
            throws MessageException, IOException, InterruptedException, URISyntaxException
    {
        document.setSeamless(viewState.pageState.seamlessCheck,
                viewState.pageState.seamlessOverlap,
                viewState.viewSize, viewState.pageState.seamBox,
                viewState.selectionMode);
    }

    private void syncSingleSeparation()
            throws MessageException, IOException, InterruptedException, URISyntaxException
    {
        document.setSingleSeparation(viewState.pageState.singleSepBlack);
    }

    private void syncViewAnchor()
            throws MessageException, IOException, InterruptedException, URISyntaxException
    {
        document.setViewAnchor(viewState.viewAnchor);
    }

    // 화면 상태의 crop 영역 설정을 document 에 대입
    private void syncCropRect()
            throws MessageException, IOException, InterruptedException, URISyntaxException
    {
        document.setCropRect(viewState.cropX, viewState.cropY,
                viewState.cropWidth, viewState.cropHeight);
    }

    // 화면 상태의 flag a 설정을 document 에 대입
    private void syncFlagA()
            throws MessageException, IOException, InterruptedException, URISyntaxException
    {
        document.setFlagA(viewState.flagA, true);
    }

    // 화면 상태의 flag b 설정을 document 에 대입
    private void syncFlagB()
            throws MessageException, IOException, InterruptedException, URISyntaxException
    {
        document.setFlagB(viewState.flagB, true);
    }

    // 가장 처음 상태로 돌아감 (지나온 상태는 모두 redo 스택으로)
    public final void goBackAll()
            throws MessageException, PropertyVetoException, IOException, InterruptedException, URISyntaxException
    {
        if (history.empty()) { // history 스택이 비어 있으면 돌아갈 수 없음
            return;
        }

        redoStack.push(viewState); // 현재 화면 상태를 redo 스택에 push
        ViewState2 state = (ViewState2) history.pop();

        if (history.empty()) {
            changeState2(state, false, true);
            return;
        }
        do {
            redoStack.push(state);
            state = (ViewState2) history.pop();
        } while (!history.empty());

        changeState2(state, false, true);
    }

    // 가장 마지막 상태로 감 (지나온 상태는 모두 history 스택으로)
    public final void goForwardAll()
            throws MessageException, PropertyVetoException, IOException, InterruptedException, URISyntaxException {
        if (redoStack.empty()) {
            return;
        }
        // 먼저 현재 상태를 push한다
        history.push(viewState);

        // 첫번째 값을 꺼내서
        ViewState2 state = (ViewState2) redoStack.pop();

        if (redoStack.empty()) {
            // 변경 후 바로 끝
            changeState2(state, false, true);
            return;
        }
        do {
            // 기존 history stack에 이력들을 모두 추가
            history.push(state);
            // 값 꺼내기
            state = (ViewState2) redoStack.pop();
        } while (!redoStack.empty());

        changeState2(state, false, true);
    }

    // 현재 상태를 redo 스택에 넣고 이전 상태로 돌아감
    public final void goBack()
            throws MessageException, PropertyVetoException, IOException, InterruptedException, URISyntaxException {
        if (history.empty()) {
            return;
        }
        redoStack.push(viewState);
        changeState2((ViewState2) history.pop(), false, true);
    }

    public final void goForward()
            throws MessageException, PropertyVetoException, IOException, InterruptedException, URISyntaxException {
        if (redoStack.empty()) {
            return;
        }
        history.push(viewState);
        changeState2((ViewState2) redoStack.pop(), false, true);
    }

    // 새 화면 상태를 대입하고 이미지를 요청
    void setViewState(ViewState2 newState, boolean saveToHistory, boolean notifyNet,
                      boolean normalizeRegion)
            throws MessageException, IOException, InterruptedException, URISyntaxException {

        if (!isVisible())
            return;

        setZoomLevel(0);
        if (newState.pageState == null)
            return;

        // 화면에서 1픽셀도 되지 않는 영역이면 상태만 대입
        if (newState.pageState.sizeX * newState.pageState.resX < 1
                || newState.pageState.sizeY * newState.pageState.resY < 1) {
            this.viewState = newState;
            return;
        }
        if (saveToHistory && getCurrentLayer() != null) {
            history.push(viewState);
            redoStack.clear();
        }
        this.viewState = newState;
        this.cursorOverride = true;
        this.setAnchor((Point) null);
        this.panOffset.setLocation(0, 0);
        this.pressPoint.setLocation(0, 0);
        this.notifyHandlers();


        ImageRegion actualViewRegion = newState.pageState; // 요청할 영역
        ImageRegion fullImageRegion = this.viewState.getView(); // full view

        if (!this.document.canUseFullResolution(actualViewRegion)) {
            // 전체 해상도를 넘지 않도록 복사본의 해상도를 낮춤
            double r = Math.max(fullImageRegion.resX, fullImageRegion.resY);
            if (actualViewRegion.resX > r) {
                actualViewRegion = actualViewRegion.copy((Vector) null);
                actualViewRegion.resX = r;
                actualViewRegion.resY = r;
            }
        } else if (Log.enabled) {
            Log.log("Using full resolution image view");
        }

        // Clip the requested data to match the device resolution
        if (actualViewRegion.resX != 0 && actualViewRegion.resY != 0) {
            final double x = actualViewRegion.posX + actualViewRegion.sizeX;
            final double y = actualViewRegion.posY + actualViewRegion.sizeY;
            actualViewRegion.posX = Math.floor(actualViewRegion.posX * actualViewRegion.resX) / actualViewRegion.resX;
            actualViewRegion.posY = Math.floor(actualViewRegion.posY * actualViewRegion.resY) / actualViewRegion.resY;
            double w = (x - actualViewRegion.posX) * actualViewRegion.resX;
            actualViewRegion.sizeX = Math.ceil(w) / actualViewRegion.resX;
            double h = (y - actualViewRegion.posY) * actualViewRegion.resY;
            actualViewRegion.sizeY = Math.ceil(h) / actualViewRegion.resY;
        }

        if (Log.enabled) Log.log("Request Image. Mode: " + this.mode);

        // image data 요청, 요청할 수 없으면 그대로 다시 그림
        if (this.document.hasApprovalPage() && this.isFullResolutionAllowed()
                && fullImageRegion.sizeX != 0) {
            this.document.renderer.request(this.globalListener, actualViewRegion);
        } else {
            panOffset.setLocation(0, 0);
            pressPoint.setLocation(0, 0);
            cursorOverride = false;

            setAnchor((Point) null);

            repaint();
        }

        if (notifyNet && this.showGrid)
            setNotify(false, false, false);
    }

    final boolean isFullResolutionAllowed() {
        if (viewState.viewAnchor.kind == 1 &&
                settings.getBoolSetting(111, true))
            return false;
        return true;
    }

    // 현재 줌 레벨 반환
    public final int getCurrentLevel() {
        return currentLevel;
    }

    public final void clearOverlays() {
        notifyOverlay(cropPoint);
        notifyOverlay(marqueeTool);
    }

    private void notifyOverlay(Stroke2 overlay) {
        ViewListener svct;
        for (int i = 0; i < this.listeners.size(); i++) {
            svct = (ViewListener) this.listeners.elementAt(i);
            svct.onSourceChanged(overlay);
        }
    }

    // 줌 레벨을 저장하고 listeners에 알림
    private void setZoomLevel(int level) {
        this.currentLevel = level;
        ViewListener svct;
        for (int i = 0; i < this.listeners.size(); i++) {
            svct = (ViewListener) this.listeners.elementAt(i);
            svct.onIndexChanged(level);
        }
    }

    final void notifyBoundsChanged() {
        ViewListener svct;
        for (int i = 0; i < listeners.size(); i++) {
            svct = (ViewListener) listeners.elementAt(i);
            svct.onColorChanged(getBackgroundColor());
        }
    }

    // prevent this method to be called recursively
    final synchronized void fireRepaintListeners() {
        if (keyDown) return;

        try {
            ViewListener svct;
            keyDown = true;
            for (int i = 0; i < listeners.size(); i++) {
                svct = (ViewListener) listeners.elementAt(i);
                svct.activated();
            }
        } finally {
            keyDown = false;
        }
    }

    private void setHoverOverlay(Stroke2 focus) {
        // 기존 오버레이 제거 및 현재 오버레이 갱신
        if (!this.activeSelection.isEmpty() || !focus.isEmpty()) {
            this.paintOverlay(this.getGraphics(), false, this.activeSelection);
            this.activeSelection = focus;
            if (!this.isVisible())
                return;

            if (focus.immediate)
                this.paintOverlay(this.getGraphics(), true, this.activeSelection);
            else
                this.drawPathShapes((Graphics2D) this.getGraphics(), this.viewState);
        }
    }

    private void updateHoverOverlay(Stroke2 drawOutline, boolean filledShape) {

        if (this.activeSelection.isEmpty() && drawOutline.isEmpty()) return;

        this.paintOverlay(this.getGraphics(), false, this.activeSelection);
        this.activeSelection = drawOutline;

        if (!this.isVisible()) return;

        if (drawOutline.immediate)
            this.paintOverlay(this.getGraphics(), true, this.activeSelection);
        else
            this.drawPathShapes((Graphics2D) this.getGraphics(), this.viewState);
    }

    private void setPrimaryOverlay(Stroke2 overlay) {
        this.applyPrimaryOverlay(overlay, false);
    }

    void applyPrimaryOverlay(Stroke2 overlay, boolean copy) {
        // 둘 다 비어 있지 않으면 기존 overlay 제거 및 새로운 overlay로 갱신
        if (!this.cropPoint.isEmpty() || !overlay.isEmpty()) {
            this.paintOverlay(this.getGraphics(), false, this.cropPoint);
            this.cropPoint = copy ? new Stroke2(overlay) : overlay;
            this.notifyOverlay(this.cropPoint);
            if (!this.isVisible()) return;
            if (overlay.immediate)
                this.paintOverlay(this.getGraphics(), true, this.cropPoint);
            else
                this.drawCropRect((Graphics2D) this.getGraphics(), this.viewState);
        }
    }

    public final void clearPrimaryOverlay() {
        this.applyPrimaryOverlay(new Stroke2(0), false);
        this.repaint();
    }

    // 주어진 영역을 선택 오버레이로 지정
    public final void selectRegion(DoubleRect area) {
        Stroke2 focus = new Stroke2(area.min, 0);
        focus.bounds.max = area.max;
        focus.normalize();
        focus.immediate = false;
        this.applyPrimaryOverlay(focus, false);
        this.repaint();
    }

    // 현재 뷰 전체 영역을 선택
    public final void selectCurrentArea() {
        if (this.viewState == null) return;
        this.selectRegion(this.viewState.getView().area());
    }

    private void setSecondaryOverlay(Stroke2 overlay) {
        this.applySecondaryOverlay(overlay, false);
    }

    void applySecondaryOverlay(Stroke2 overlay, boolean copy) {
        if (!this.marqueeTool.isEmpty() || !overlay.isEmpty()) {
            this.paintOverlay(this.getGraphics(), false, this.marqueeTool);
            this.marqueeTool = copy ? new Stroke2(overlay) : overlay;
            this.notifyOverlay(this.marqueeTool);
            if (!this.isVisible())
                return;
            if (overlay.immediate)
                this.paintOverlay(this.getGraphics(), true, this.marqueeTool);
            else
                this.drawRuler((Graphics2D) this.getGraphics(), this.viewState);
        }
    }

    private void setTertiaryOverlay(Stroke2 overlay) {
        this.applyTertiaryOverlay(overlay, false);
    }

    void applyTertiaryOverlay(Stroke2 overlay, boolean copy) {
        // 오버레이의 삭제 및 새로운 오버레이 추가
        if (!this.closeTask.isEmpty() || !overlay.isEmpty()) {
            this.paintOverlay(this.getGraphics(), false, this.closeTask);

            this.closeTask = copy ? new Stroke2(overlay) : overlay;

            this.notifyOverlay(this.closeTask);

            if (!this.isVisible())
                return;

            if (overlay.immediate)
                this.paintOverlay(this.getGraphics(), true, this.closeTask);
            else
                this.drawGridShade((Graphics2D) this.getGraphics(), this.viewState);
        }
    }

    private void setFocusOverlay(Stroke2 overlay) {
        // 둘 다 비어 있지 않으면 기존 overlay 제거 후 새 overlay 그림
        if (!this.focusOverlay.isEmpty() || !overlay.isEmpty()) {
            this.paintOverlay(this.getGraphics(), false, this.focusOverlay);
            this.focusOverlay = overlay;
            this.paintOverlay(this.getGraphics(), true, this.focusOverlay);
        }
    }

    // position에서 radius 안에 있는 가장 가까운 점 반환
    private Point2D findNearestHit(Annotation overlay, Point2D position, double radius, DoubleRect clip) {
        Point2D.Double firstPoint = null;
        // does the item overlap with the visible clip?
        if (!clip.intersects(overlay.bounds.getMinX(), overlay.bounds.getMinY(),overlay.bounds.getWidth(), overlay.bounds.getHeight()))
            return null;

        switch (overlay.bridgeOption) {
            case -1:
                if (document.layerFilter.isNegative())
                    return null;
                break;

            case 1:
                if (!document.layerFilter.isNegative())
                    return null;
                break;

            case 2:
                if (!document.layerFilter.isPositive())
                    return null;
                break;
        }

        if (overlay instanceof PointAnnotation) {
            PointAnnotation pointAnnotation = (PointAnnotation) overlay;
            if (position.distance(pointAnnotation.position.x, pointAnnotation.position.y) < radius)
                firstPoint = new Point2D.Double(pointAnnotation.position.x,
                        pointAnnotation.position.y);
        } else {
            // run through points checking co-ordinates
            double[] loc = new double[6];
            PathIterator i = overlay.shape.getPathIterator(null);
            while (!i.isDone()) {
                switch (i.currentSegment(loc)) {
                    case PathIterator.SEG_MOVETO:
                    case PathIterator.SEG_LINETO:
                    case PathIterator.SEG_QUADTO:
                    case PathIterator.SEG_CUBICTO:
                        if (position.distance(loc[0], loc[1]) < radius) {
                            firstPoint = new Point2D.Double(loc[0], loc[1]);
                            radius = position.distance(loc[0], loc[1]);
                        }
                }
                i.next();
            }
        }

        return firstPoint;
    }
}
