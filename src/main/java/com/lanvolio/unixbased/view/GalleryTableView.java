package com.lanvolio.unixbased.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.lanvolio.dvrsecuritysolutions2.R;

import app.render.AnimatedRow;
import app.render.ThumbData;
import app.ui.DisplayGlobals;

import java.util.ArrayList;
import java.util.List;

public class GalleryTableView extends View {

    /**
     * Размер шрифта подписей видео файлов
     */
    private static final int labelSize = (int) DisplayGlobals.dpToPx(8);

    /**
     * Минимальная ширина миниатюры, при которой выводится подпись видео файла
     */
    private static final float labelThreshold = DisplayGlobals.dpToPx(50);
    /**
     * Обработчик событий
     */
    private OnGalleryListener listener = null;

    /**
     * Загрузка изображений в отдельном потоке
     */
    private Handler imageHandler = null;

    /**
     * Распознаватель жестов
     */
    private GestureDetector gestureDetector = null;

    /**
     * Данные заголовков
     */
    private ArrayList<AnimatedRow> groups = null;

    /**
     * Данные миниатюр
     */
    private ArrayList<ThumbData> items = null;

    /**
     * Цвет фона
     */
    private int backgroundColor = Color.BLACK;

    /**
     * Ширина виджета
     */
    private int viewWidth = 0;
    /**
     * Высота виджета
     */
    private int viewHeight = 0;

    /**
     * Коэффициент скорости затухания инерции
     */
    private float scrollDecay = 1f;

    /**
     * Скорость вертикального перемещения
     */
    private float scrollVelocity = 0f;

    /**
     * Смещение от верхней границы
     */
    private float scrollOffset = 0f;

    /**
     * Общая высота всех строк
     */
    private float contentHeight = 0f;

    /**
     * Число колонок
     */
    private int columnCount = 3;

    /**
     * Расстояние между пальцев в начале "щипка"
     */
    private float pinchStartDistance = 0f;

    /**
     * Текущее приращение расстояния
     */
    private float pinchDelta = 0f;

    /**
     * Коэффициент масштабирования
     */
    private final float pinchScale = 0.0008f * DisplayGlobals.getDensity();

    /**
     * Линейный коэффициент масштаба
     */
    private float scaleRatio = 0f;

    /**
     * Максимальное движение вверх
     */
    private float maxScroll = 0f;

    /**
     * Максимальное расстояние с конца списка до нижней границы
     */
    private float minScroll = 0f;

    /**
     * Промежуток если список не достигает нижней границы
     */
    private float overscroll = 0f;

    /**
     * Точка "от" для анимации скроллинга списка
     */
    private float animFrom = -1f;

    /**
     * Точка "до" для анимации скроллинга списка
     */
    private float animTo = -1f;

    /**
     * Старт анимации скроллинга списка
     */
    private long animStartTime = -1L;

    /**
     * Длительность анимации скроллинга списка
     */
    private long animDuration = 0L;

    /**
     * Смещение текста подписи от нижней границы
     */
    private float labelBaseline = 0f;

    /**
     * Поля внутри миниатюры
     */
    private final float padding = DisplayGlobals.dpToPx(3f);

    /**
     * Пользователь использовал мультитач?
     */
    private boolean multiTouch = false;

    /**
     * Режим редактирования для множественного выбора?
     */
    private boolean editMode = false;

    /**
     * Было долгое нажатие?
     */
    private boolean longPressed = false;

    /**
     * Нужно игнорировать одиночный тап?
     */
    private boolean suppressTap = false;

    /**
     * Палец на экране?
     */
    private boolean touching = false;

    /**
     * Шрифт заголовков списка
     */
    private TextPaint titlePaint = null;

    /**
     * Шрифт подписей видео файлов
     */
    private TextPaint labelPaint = null;

    /**
     * Кисть для рисования фона
     */
    private Paint fillPaint = null;

    /**
     * Кисть для рисования изображений
     */
    private Paint bitmapPaint = null;

    /**
     * Полный растр иконки сломанного изображения
     */
    private Rect brokenSrcRect = null;

    /**
     * Исходная область изображения миниатюры
     */
    private Rect thumbSrcRect = null;

    /**
     * Область рисования
     */
    private RectF tempRect = null;

    /**
     * Иконка отмеченного флажка
     */
    private Bitmap checkedIcon = null;

    /**
     * Иконка пустого флажка
     */
    private Bitmap uncheckedIcon = null;

    /**
     * Иконка воспроизведения видео
     */
    private Bitmap playIcon = null;

    /**
     * Иконка сломанного изображения
     */
    private Bitmap brokenIcon = null;

    /**
     * Описание обработчика событий
     */
    public interface OnGalleryListener {
        /**
         * Один тап
         */
        void onItemClicked(int pos);

        /**
         * Долгое нажатие
         */
        void onItemLongPressed(ThumbData thumb);

        /**
         * Изменилось число колонок
         */
        void onColumnCountChanged(int count);
    }

    /**
     * Базовый конструктор
     */
    public GalleryTableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Применяем промежуточное состояние масштабирования щипком
     */
    private void applyFling(float progress) {
        float contentTop = contentHeight;

        // Пустой список ?
        //
        if (contentTop < 1f) return;

        // Начинаем НЕ с нулевых значений
        //
        if (progress > 0f) {
            // Values inside ±0.3 are a dead zone. The rest is stretched to the full range, e.g.
            // 0.65 becomes (0.65 - 0.3) / 0.7 = 0.5, and 1 stays 1.
            if (progress < 0.3f) return;
            progress -= 0.3f;
        } else {
            if (progress > -0.3f) return;
            progress += 0.3f;
        }
        progress /= 0.7f;

        // Смещение от верхней границы
        //
        if (progress > 0f) {
            // Positive progress moves toward the layout with fewer columns and negative toward
            // more. scaleRatio keeps the same relative position, and overscroll is applied only
            // when columns are added.
            scrollOffset = (contentTop + (maxScroll * progress)) * scaleRatio;
        } else {
            scrollOffset = (contentTop - (minScroll * progress)) * scaleRatio + (overscroll * progress);
        }

        // Цикл по заголовкам
        //
        int first = 0, last = 0, pos = 0;
        // pos walks the groups' thumbs in order and is used as an index into items. This holds
        // only while items is the concatenation of all group.thumbs in group order, which addItem
        // keeps.
        for (int i = 0; i < groups.size(); ++i) {
            AnimatedRow group = groups.get(i);
            group.drag(progress);
            // Цикл по кадрам группы
            //
            for (ThumbData thumb : group.thumbs) {
                thumb.drag(progress);
                // Это начало списка?
                //
                if (thumb.getBottom() <= AnimatedRow.largeSize) first = pos + 1;
                if (thumb.getTop() < viewHeight) last = pos + 1;

                // Увеличиваем позицию
                //
                ++pos;
            }
        }

        // Проходим по диапазону видимых миниатюр
        //
        for (; first < last; ++first) {
            // Message what is the item index; handleImageMessage reads it back the same way.
            ThumbData thumb = items.get(first);
            if (!thumb.hasBitmap() && !thumb.failed)
                imageHandler.sendEmptyMessage(first);
        }
    }

    /**
     * Первая видимая миниатюра
     */
    private int getFirstThumbIndex() {
        for (int i = 0; i < items.size(); ++i) {
            // Yields 0 both for an empty list and when nothing is below the offset.
            if (items.get(i).getBottom() >= scrollOffset) return i;
        }
        return 0;
    }

    /**
     * Последняя видимая миниатюра
     */
    private int getLastThumbIndex() {
        for (int i = 0; i < items.size(); ++i) {
            if ((items.get(i).getTop() - scrollOffset) >= viewHeight) return i;
        }
        // Yields size - 1 when nothing is past the bottom, which is -1 for an empty list.
        return (items.size() - 1);
    }

    /**
     * Заполняем сеточные параметры
     */
    private void layoutGrid() {
        if (groups.isEmpty() || items.isEmpty()) {
            scrollOffset = 0f;
            contentHeight = 0f;
            return;
        }

        // Останавливаем инерцию
        //
        scrollVelocity = 0f;

        // Ширина и высота миниатюры
        //
        float thumbWidth = (float) viewWidth / columnCount;
        float thumbHeight = thumbWidth * 0.5625f;

        // Позиция
        //
        float x = 0, y = 0;

        // Цикл по заголовкам
        //
        for (int i = 0; i < groups.size(); ++i) {
            AnimatedRow group = groups.get(i);

            // Сохраняем начальное состояние
            //
            group.startLeft = group.left;
            group.startTop = group.top;
            group.startRight = viewWidth;
            group.startHeight = AnimatedRow.largeSize;

            // Результат
            //
            group.endLeft = 0;
            group.endTop = y;
            group.endRight = viewWidth;
            group.endHeight = AnimatedRow.largeSize;

            // Нет анимации?
            //
            if (group.duration < 0L) {
                group.left = 0;
                group.top = y;
                group.right = viewWidth;
                group.height = AnimatedRow.largeSize;
            }

            // Цикл по кадрам группы
            //
            x = 0;
            y += AnimatedRow.largeSize;
            int col = 0;
            for (ThumbData thumb : group.thumbs) {
                // Переход на новую строку
                //
                if (col >= columnCount) {
                    // A new row starts only when a further thumb needs one, so a full last row
                    // adds no empty row.
                    y += thumbHeight;
                    x = 0;
                    col = 0;
                }

                // Сохраняем начальное состояние
                //
                thumb.startLeft = thumb.left;
                thumb.startTop = thumb.top;
                thumb.startWidth = thumb.width;
                thumb.startHeight = thumb.height;

                // Результат
                //
                thumb.endLeft = x;
                thumb.endTop = y;
                thumb.endWidth = thumbWidth;
                thumb.endHeight = thumbHeight;

                // Нет анимации скроллинга?
                //
                if (thumb.duration < 0L) {
                    thumb.left = x;
                    thumb.top = y;
                    thumb.width = thumbWidth;
                    thumb.height = thumbHeight;
                }

                // Увеличиваем смещение вправо
                //
                x += thumbWidth;
                ++col;
            }

            // Новая строка
            //
            x = 0;
            // Adds the last row and the next header in advance. A group with no thumbs still takes
            // one row height.
            y += thumbHeight + AnimatedRow.largeSize;
        }

        // Стартовое положение
        //
        animFrom = contentHeight * scaleRatio;

        // Общая высота списка
        //
        // Вычитаем лишнее смещение из-за предварительного увеличения
        //
        contentHeight = (float) Math.ceil(y - AnimatedRow.largeSize);
    }

    /**
     * Определяем коэффициент смещения
     */
    private void handlePinch(MotionEvent event) {
        // Рассчитываем расстояние между пальцами
        //
        float distanceX = event.getX(0) - event.getX(1);
        float distanceY = event.getY(0) - event.getY(1);
        float distance = (float) Math.sqrt((distanceX * distanceX) + (distanceY * distanceY));
        // Zero marks the first sample of a pinch. The start distance is taken then and both
        // alternative layouts are computed once.
        if (pinchStartDistance == 0f) {
            // Начало щипка
            //
            pinchStartDistance = distance;
            pinchDelta = 0f;
            layoutScaledGrid();
        } else {
            // Компенсация для разного числа колонок
            //
            int colAjust = (pinchDelta > 0f) ? -1 : 1;
            float pinchFactor = (columnCount + colAjust) / 6.0f;
            // Example: with 3 columns, spreading gives 2 / 6 * 0.8 + 0.4 = 0.67 and pinching in
            // gives 4 / 6 * 0.8 + 0.4 = 0.93. Five or more columns are capped at 1.
            pinchFactor = pinchFactor * 0.8f + 0.4f;
            if (pinchFactor > 1f) pinchFactor = 1f;

            // Текущее линейное смещение от начала мультитача
            //
            applyFling(pinchDelta = (distance - pinchStartDistance) * pinchScale * pinchFactor);
        }

        // Разводим пальцы
        //
        if (pinchDelta > 1f && columnCount > 1) {
            pinchStartDistance = 0f;
            columnCount--;
            layoutGrid();
            if (listener != null) listener.onColumnCountChanged(columnCount);
            return;
        }

        // Сводим пальцы
        //
        if (pinchDelta < -1f && columnCount < 6) {
            pinchStartDistance = 0f;
            columnCount++;
            layoutGrid();
            if (listener != null) listener.onColumnCountChanged(columnCount);
        }
    }

    /**
     * Рассчитываем раскладки для меньшего и большего числа колонок
     */
    private void layoutScaledGrid() {
        // Общая высота списка
        //
        float scrollMiddle = contentHeight;

        // Пустой список ?
        //
        if (scrollMiddle < 1f) return;

        // Коэффициент растяжения
        //
        scaleRatio = scrollOffset / scrollMiddle;

        // Ширина и высота миниатюры
        //
        int colSpan = (columnCount > 1) ? (columnCount - 1) : columnCount;
        float dragWidth = (float) viewWidth / colSpan;
        float dragHeight = dragWidth * 0.5625f;
        float dragLeft = 0, dragTop = AnimatedRow.largeSize;

        // Число колонок после увеличения
        //
        int colScale = (columnCount < 6) ? (columnCount + 1) : columnCount;

        // Ширина и высота миниатюры
        //
        int scaleSpan = colScale;
        float pullWidth = (float) viewWidth / scaleSpan;
        float pullHeight = pullWidth * 0.5625f;
        float pullLeft = 0, pullTop = AnimatedRow.largeSize;

        // Цикл по заголовкам
        //
        float dragBottom = 0f;
        float pullBottom = 0f;
        int pos = 0;
        for (int i = 0; i < groups.size(); ++i) {
            AnimatedRow group = groups.get(i);

            // Сохраняем начальное состояние
            //
            group.startLeft = group.left;
            group.startTop = group.top;
            group.startRight = group.right;
            group.startHeight = group.height;

            // Положение заголовка в обеих раскладках
            //
            group.maxTop = dragTop - AnimatedRow.largeSize;
            group.minTop = pullTop - AnimatedRow.largeSize;

            // Новая строка
            //
            int dragCol = 0;
            int pullCol = 0;
            dragBottom += AnimatedRow.largeSize;
            pullBottom += AnimatedRow.largeSize;

            // Цикл по кадрам группы
            //
            dragLeft = 0;
            pullLeft = 0;
            for (int j = 0; j < group.thumbs.size(); ++j) {
                // Переход на новую строку
                //
                if (dragCol >= colSpan) {
                    dragTop += dragHeight;
                    dragBottom += dragHeight;
                    dragLeft = 0;
                    dragCol = 0;
                }

                // Больше не укладываемся по ширине экрана
                //
                if (pullCol >= colScale) {
                    pullTop += pullHeight;
                    pullBottom += pullHeight;
                    pullLeft = 0;
                    pullCol = 0;
                }

                // Элемент в списке
                //
                ThumbData thumb = items.get(pos++);

                // Сохраняем начальное состояние
                //
                thumb.startLeft = thumb.left;
                thumb.startTop = thumb.top;
                thumb.startWidth = thumb.width;
                thumb.startHeight = thumb.height;

                // Результат
                //
                thumb.dragLeft = dragLeft;
                thumb.dragTop = dragTop;
                thumb.dragWidth = dragWidth;
                thumb.dragHeight = dragHeight;

                // Результат
                //
                thumb.pullLeft = pullLeft;
                thumb.pullTop = pullTop;
                thumb.pullWidth = pullWidth;
                thumb.pullHeight = pullHeight;

                // Увеличиваем смещение вправо
                //
                dragLeft += dragWidth;
                pullLeft += pullWidth;
                ++dragCol;
                ++pullCol;
            }

            // Новая строка с дополнительным смещением
            //
            dragLeft = 0;
            dragTop += AnimatedRow.largeSize + dragHeight + AnimatedRow.largeSize;
            dragBottom += dragHeight + AnimatedRow.largeSize;

            // Новая строка с дополнительным смещением
            //
            pullLeft = 0;
            pullTop += AnimatedRow.largeSize + pullHeight + AnimatedRow.largeSize;
            pullBottom += pullHeight + AnimatedRow.largeSize;
        }

        // Вычитаем лишнее смещение из-за предварительного увеличения
        //
        dragBottom -= AnimatedRow.largeSize;
        // maxScroll and minScroll are how much the total height grows or shrinks in each
        // alternative layout.
        maxScroll = dragBottom - scrollMiddle;

        // Вычитаем лишнее смещение из-за предварительного увеличения
        //
        pullBottom -= AnimatedRow.largeSize;
        minScroll = pullBottom - scrollMiddle;

        // Высота списка меньше высоты виджета?
        //
        float pullCurrent = pullBottom - (pullBottom * scaleRatio);
        // Example: pullBottom 1500 with ratio 0.25 leaves 1125 below the offset. A view 1600 high
        // gives overscroll 475, minus 100 because the whole list is shorter than the view, so 375.
        if (pullCurrent < viewHeight) {
            overscroll = viewHeight - pullCurrent;
            if (pullBottom < viewHeight)
                overscroll -= viewHeight - pullBottom;
        } else {
            // Верх списка у верхней границы поля
            //
            overscroll = 0f;
        }
    }

    /**
     * Запускаем поток загрузки изображений
     */
    private void startImageThread() {
        final HandlerThread imageThread = new HandlerThread("image_thread");
        imageThread.start();
        // The callback runs on the image thread, so thumbnail loading never blocks drawing.
        imageHandler = new Handler(imageThread.getLooper(),
                msg -> handleImageMessage(msg));
    }

    /**
     * Определяем позицию миниатюры под точкой
     */
    private int hitTestItem(float x, float y) {
        y += scrollOffset;
        // The point is moved into content coordinates. Edges miss because the bounds are strict,
        // and -1 means no hit.
        for (int i = getFirstThumbIndex(); i < items.size(); ++i) {
            ThumbData thumb = items.get(i);
            if (thumb.getLeft() < x && x < thumb.getRight() &&
                    thumb.getTop() < y && y < thumb.getBottom()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Однократная инициализация
     */
    private void init() {
        startImageThread();
        setFocusable(false);

        // Распознаватель жестов
        //
        gestureDetector = new GestureDetector(getContext(), new GestureListener());

        // Списки данных
        //
        groups = new ArrayList<>();
        items = new ArrayList<>();

        // Шрифты и кисти
        //
        initPaints();

        // Стандартные иконки
        //
        checkedIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_checkbox_sel);
        uncheckedIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_checkbox_idle);
        playIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_play);
        brokenIcon = BitmapFactory.decodeResource(getResources(), R.drawable.broken_image);
        brokenSrcRect = new Rect(0, 0, brokenIcon.getWidth(), brokenIcon.getHeight());
        // Source area for every thumbnail bitmap. 270 / 480 is the same 0.5625 ratio as the cells.
        thumbSrcRect = new Rect(0, 0, 480, 270);
        tempRect = new RectF();
        // The label is centred against the play icon drawn at the cell bottom, e.g. icon 48 and
        // text 24 give 12 plus the descent.
        labelBaseline = labelPaint.descent() +
                ((playIcon.getHeight() - labelSize) * 0.5f);
    }

    /**
     * Передаем управление миниатюре для загрузки изображения
     */
    private boolean handleImageMessage(Message msg) {
        // Объект уничтожен?
        //
        if (imageHandler == null) return true;

        // Все сброшено?
        //
        if (items == null) return true;

        // Убираем повторные запросы для этой миниатюры
        //
        imageHandler.removeMessages(msg.what);

        // Читаем изображение
        //
        ThumbData thumb = null;
        synchronized (items) {
            if (msg.what < items.size()) thumb = items.get(msg.what);
        }
        if (thumb != null) thumb.loadThumbnail(getContext());

        // Завершаем
        //
        return false;
    }

    /**
     * Подготавливаем инфраструктуру анимации списка
     */
    private void prepareScrollAnimation() {
        animFrom = scrollOffset;
        // Target is the new layout's height at the old relative position, less the pull
        // overscroll.
        animTo = (contentHeight * scaleRatio) - overscroll;
        // -1 lets the first updateScroll take the start time from that frame.
        animStartTime = -1L;
        animDuration = 200L;

        // Цикл по заголовкам
        //
        for (AnimatedRow group : groups) {
            group.duration = 200L;
            if (group.startTop == group.endTop) group.startTop = group.top;
            group.startTime = -1L;
        }

        // Цикл по миниатюрам
        //
        for (ThumbData thumb : items) {
            thumb.duration = 200L;
            if (thumb.startWidth == thumb.endWidth) {
                thumb.startLeft = thumb.left;
                thumb.startTop = thumb.top;
                thumb.startWidth = thumb.width;
                thumb.startHeight = thumb.height;
            }
            thumb.startTime = -1L;
        }
    }

    /**
     * Создаем шрифты, кисти и т.п. инструменты рисования
     */
    private void initPaints() {
        // Шрифт заголовков
        //
        titlePaint = new TextPaint();
        titlePaint.setColor(Color.WHITE);
        titlePaint.setFakeBoldText(true);
        titlePaint.setTextSize(AnimatedRow.smallSize);

        // Шрифт подписей видео файлов
        //
        labelPaint = new TextPaint();
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextAlign(Paint.Align.RIGHT);
        labelPaint.setTextSize(labelSize);

        // Кисти
        //
        fillPaint = new Paint();
        fillPaint.setAntiAlias(false);
        fillPaint.setDither(false);
        fillPaint.setFilterBitmap(false);
        fillPaint.setColor(backgroundColor);
        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(false);
        bitmapPaint.setDither(false);
        bitmapPaint.setFilterBitmap(false);
    }

    /**
     * Рассчитываем текущее состояние анимации
     */
    private void updateScroll() {
        // Пустой список ?
        //
        if (contentHeight < 1f) return;

        // Время рендеринга кадра
        //
        long now = System.currentTimeMillis();

        // Апдейт анимации строк и элементов в строках
        //
        for (int i = 0; i < groups.size(); ++i) {
            AnimatedRow group = groups.get(i);
            group.update(now);
            for (int j = 0; j < group.thumbs.size(); ++j) {
                ThumbData thumb = group.thumbs.get(j);
                thumb.update(now);
            }
        }

        // Анимируем прокрутку
        //
        if (animDuration > 0L) {
            // Старт анимации
            //
            if (animStartTime < 0L) {
                // The first animated frame only records the time and skips the image requests
                // below.
                animStartTime = now;
                return;
            }

            // Время после начала анимации
            //
            long animTime = now - animStartTime;

            // Окончание анимации скроллинга
            //
            if (animDuration < animTime) {
                // -1 ends the animation, and velocity scrolling takes over from the next frame.
                animDuration = -1L;
                scrollOffset = animTo;
            } else {
                // Linear interpolation, e.g. from 100 to 300 at 50 of 200 ms gives 150.
                scrollOffset = animFrom + (animTo - animFrom) * (animTime / (float) animDuration);
            }
        } else {
            // Текущий вид - сумма предыдущего состояния и приращения
            //
            scrollOffset += scrollVelocity;

            // Вышли за нижнюю границу?
            //
            float endScrollOffset = contentHeight - viewHeight;
            // When the content is shorter than the view this bound is negative. The top check
            // after it wins and keeps the offset at 0.
            if (scrollOffset > endScrollOffset) {
                scrollOffset = endScrollOffset;

                // Дальше не сдвигается
                //
                scrollVelocity = 0f;
            }

            // Вышли за верхнюю границу?
            //
            if (scrollOffset < 0f) {
                scrollVelocity = 0f;
                scrollOffset = 0f;
            }
        }

        // Запускаем загрузку изображений
        //
        int first = getFirstThumbIndex() - 100;
        int last = getLastThumbIndex() + 100;
        if (first < 0) first = 0;
        // last is exclusive, so it is clamped to size rather than size - 1.
        if (last >= items.size()) last = items.size();

        // Освобождаем миниатюры перед видимым диапазоном
        //
        int i = 0;
        while (i < first) {
            // Загрузка даже не началась?
            //
            imageHandler.removeMessages(i);

            // Уменьшение используемой памяти
            //
            items.get(i).recycleBitmap();
            i++;
        }

        // Проходим по диапазону видимых миниатюр
        //
        for (i = first; i < last; ++i) {
            ThumbData thumb = items.get(i);
            if (!thumb.hasBitmap() && !thumb.failed)
                imageHandler.sendEmptyMessage(i);
        }

        // Уменьшение используемой памяти
        //
        for (i = last; i < items.size(); ++i) {
            // Загрузка даже не началась?
            //
            imageHandler.removeMessages(i);

            // Уменьшение используемой памяти
            //
            items.get(i).recycleBitmap();
        }

        // Фрикционное сопротивление
        //
        scrollVelocity *= scrollDecay;

        // Затухание инерции, пока палец не на экране
        //
        if (!touching) {
            // onDraw calls this every frame, so friction grows by 0.001 per frame after release,
            // e.g. 0.9 after 100 frames, until velocity drops under 1 px and stops.
            scrollDecay -= 0.001f;
            if (scrollDecay < 0f) scrollDecay = 0f;
        }

        // Движение прекратилось
        //
        if (-1f < scrollVelocity && scrollVelocity < 1f)
            scrollVelocity = 0f;
    }

    /**
     * Метод для вызова извне
     */
    public void refresh() {
        layoutGrid();
        updateScroll();
        invalidate();
    }

    /**
     * Отмеченные объекты
     */
    public List<String> getSelectedList() {
        List<String> result = new ArrayList<>();
        for (ThumbData item : items) {
            if (item.selected)
                result.add(item.filePath);
        }
        return result;
    }

    /**
     * Количество миниатюр
     */
    public int getThumbnailCount() {
        return (items.size());
    }

    /**
     * Очищаем контейнеры
     */
    public void clearContent() {
        contentHeight = 0f;
        scrollVelocity = 0f;
        multiTouch = false;

        // Дочерние элементы в списках
        //
        if (groups != null) {
            for (AnimatedRow group : groups) {
                group.thumbs.clear();
            }
            groups.clear();
        }

        // Дочерние элементы в списках
        //
        if (items != null) {
            synchronized (items) {
                items.clear();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The image thread is stopped, and nulling the handler makes messages already queued on
        // it return at once.
        if (imageHandler != null) imageHandler.getLooper().quit();
        imageHandler = null;
        listener = null;
        gestureDetector = null;

        // Шрифты и кисти
        //
        titlePaint = null;
        labelPaint = null;
        fillPaint = null;
        bitmapPaint = null;

        // Списки данных
        //
        clearContent();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Рассчитываем текущее состояние анимации
        //
        if (pinchStartDistance == 0f)
            updateScroll();

        // Очищаем фон
        //
        canvas.drawColor(backgroundColor);

        // Пустой список с одним заголовком?
        //
        if (contentHeight < 1f) return;

        // Ошибка в данных?
        //
        if (groups.isEmpty()) return;

        // Цикл по миниатюрам
        //
        for (int i = getFirstThumbIndex(); i < items.size(); ++i) {
            // Текущее состояние миниатюры
            //
            ThumbData thumb = items.get(i);

            // Позиция изображения
            //
            thumb.applyTo(tempRect, -scrollOffset);

            // Проверка на видимость
            //
            if (tempRect.top > viewHeight) break;

            // Отображение битмапа или иконки сломанного
            //
            if (thumb.failed) {
                canvas.drawBitmap(brokenIcon, brokenSrcRect, tempRect, bitmapPaint);
            } else if (thumb.hasBitmap()) {
                canvas.drawBitmap(thumb.bitmap, thumbSrcRect, tempRect, bitmapPaint);
            }

            // Флажок отметки видео в режиме редактирования
            //
            if (editMode) {
                canvas.drawBitmap(thumb.selected ? checkedIcon : uncheckedIcon,
                        tempRect.left, tempRect.top, bitmapPaint);
            }

            // Отрисовка подписи видео
            //
            if (thumb.durationLabel != null) {
                // Нарисуем иконку воспроизведения?
                //
                if (thumb.width > labelThreshold || !editMode) {
                    canvas.drawBitmap(playIcon, tempRect.left + padding,
                            tempRect.bottom - playIcon.getHeight(), bitmapPaint);
                }

                // Есть место для подписи?
                //
                if (thumb.width > labelThreshold) {
                    canvas.drawText(thumb.durationLabel, tempRect.right - padding,
                            tempRect.bottom - labelBaseline, labelPaint);
                }
            }
        }

        // Рисуем заголовки
        //
        float titleBottom = viewHeight * 2f;
        for (int i = groups.size() - 1; i > -1; --i) {
            AnimatedRow group = groups.get(i);
            RectF groupRect = group.applyTo(tempRect, -scrollOffset);
            if (groupRect.top > viewHeight) continue;

            // Сдвигаем заголовок к верхней границе
            //
            if (groupRect.top < 0) {
                groupRect.top = 0;
                groupRect.bottom = group.height;
                // A header pinned to the top covers every earlier one, so the loop ends after it.
                i = 0;
            }

            // Сдвигаем заголовок к границе под ним
            //
            if (groupRect.bottom > titleBottom) {
                groupRect.bottom = titleBottom;
                groupRect.top = titleBottom - group.height;
            }
            titleBottom = groupRect.top;
            canvas.drawRect(groupRect, fillPaint);
            canvas.drawText(group.title, groupRect.left + AnimatedRow.offset,
                    groupRect.top + AnimatedRow.offset + AnimatedRow.smallSize, titlePaint);
        }

        // Запланировать перерисовку
        //
        invalidate();
    }

    /**
     * Размеры виджета
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        viewWidth = right - left;
        viewHeight = bottom - top;
        // Sizes must be stored before layoutGrid, which derives cell width from viewWidth.
        layoutGrid();
        updateScroll();
    }

    /**
     * Обработка касаний
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Общий флаг мультитач операций
        //
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() > 1) {
                    multiTouch = true;
                    pinchStartDistance = 0f;
                } else {
                    multiTouch = false;
                }
                touching = true;
                scrollDecay = 1f;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_OUTSIDE:
                if (multiTouch) {
                    // On release a pinch beyond ±0.5 commits one column step. Anything less
                    // reverts, and both cases animate to the final layout.
                    if (pinchDelta < -0.5f) {
                        columnCount += (columnCount < 6) ? 1 : 0;
                        if (listener != null) listener.onColumnCountChanged(columnCount);
                        layoutGrid();
                    } else if (pinchDelta > 0.5f) {
                        columnCount -= (columnCount > 1) ? 1 : 0;
                        if (listener != null) listener.onColumnCountChanged(columnCount);
                        overscroll = 0f;
                        layoutGrid();
                    } else {
                        overscroll = 0f;
                    }

                    // Стартуем анимацию
                    //
                    prepareScrollAnimation();

                    // Сбрасываем мультитач параметры
                    //
                    pinchStartDistance = 0f;
                    pinchDelta = 0f;
                }
                multiTouch = false;
                longPressed = false;
                touching = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                if (event.getPointerCount() > 1) {
                    multiTouch = true;
                    handlePinch(event);
                }
                break;
            }
        }

        // Передаем событие распознавателю жестов
        //
        gestureDetector.onTouchEvent(event);
        invalidate();
        // Always consumes, so the view keeps receiving the rest of the gesture.
        return true;
    }

    /**
     * Обрабатываем нажатие
     */
    private class GestureListener implements GestureDetector.OnGestureListener {

        /**
         * Переносим список рукой
         */
        @Override
        public boolean onScroll(MotionEvent down, MotionEvent event, float distanceX, float distanceY) {
            if (multiTouch || longPressed) return false;
            // Smoothed velocity, e.g. from 0 with a 30 px step gives (0 + 60) * 0.33 = 19.8 px per
            // frame. Moving the finger up scrolls down the list.
            scrollVelocity = (scrollVelocity + distanceY + distanceY) * 0.33f;
            return false;
        }

        /**
         * Долгое нажатие
         */
        @Override
        public void onLongPress(MotionEvent event) {
            // Запоминаем долгое нажатие
            //
            longPressed = true;

            // Тактильный отклик
            //
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

            // Ищем миниатюру под пальцем
            //
            int pos = hitTestItem(event.getX(), event.getY());
            ThumbData thumb = (pos < 0) ? null : items.get(pos);
            if (listener != null) listener.onItemLongPressed(thumb);
            invalidate();
        }

        /**
         * Короткий тап
         */
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            // Тап остановил прокрутку
            //
            if (suppressTap) return false;

            // Ищем миниатюру под пальцем
            //
            int index = hitTestItem(event.getX(), event.getY());
            if (index < 0) return false;

            ThumbData thumb = items.get(index);

            // In edit mode a tap toggles the check instead of notifying the listener.
            if (editMode) {
                // В режиме отметки видео файлов?
                //
                if (thumb != null) thumb.selected = !thumb.selected;
            } else {
                // Простое нажатие на элемент
                //
                if (listener != null && !suppressTap)
                    listener.onItemClicked(index);
            }
            return false;
        }

        /**
         * Движение по инерции
         */
        @Override
        public boolean onFling(MotionEvent me1, MotionEvent me2, float vx, float vy) {
            return false;
        }

        /**
         * Не используется
         */
        @Override
        public void onShowPress(MotionEvent motionEvent) { /* ignored */ }

        /**
         * Касание экрана
         */
        @Override
        public boolean onDown(MotionEvent me) {
            // A touch during inertia only stops the list, and the following tap is ignored.
            if (scrollVelocity != 0f) {
                scrollVelocity = 0f;

                // Тап остановил прокрутку
                //
                suppressTap = true;
            } else {
                suppressTap = false;
            }
            return false;
        }
    }

    /**
     * Добавляем заголовок
     */
    public void addGroup(String title) {
        AnimatedRow group = new AnimatedRow();
        group.title = title;
        groups.add(group);
    }

    /**
     * Цвет фона
     */
    @Override
    public void setBackgroundColor(int color) {
        // super is not called. The colour is used for the canvas fill and the header background.
        fillPaint.setColor(backgroundColor = color);
    }

    /**
     * Экранное число столбцов
     */
    public void setColumnCount(int value) {
        columnCount = value;

        // Список уже размечен?
        //
        if (contentHeight > 0f)
            layoutGrid();
    }

    /**
     * Управление режимом редактирования
     */
    public void setEditMode(boolean value) {
        editMode = value;
        // Entering edit mode clears all checks. Leaving keeps them.
        if (!editMode) return;

        // Удаляем все флажки
        //
        for (ThumbData item : items) item.selected = false;
    }

    /**
     * Подключаем обработчик событий
     */
    public void setOnGalleryListener(OnGalleryListener value) {
        listener = value;
    }

    /**
     * Есть отмеченные объекты?
     */
    public boolean hasSelection() {
        for (ThumbData item : items)
            if (item.selected) return true;
        return false;
    }

    /**
     * Добавляем пустую ячейку
     */
    public ThumbData addItem() {
        // A thumb needs a group first, and null is returned otherwise.
        if (groups.isEmpty()) return null;

        // Новая позиция
        //
        ThumbData thumb = new ThumbData();

        // Добавляем к спискам
        //
        synchronized (items) {
            items.add(thumb);
        }
        // Appending to both lists in step keeps items in the same order as the groups' thumbs.
        groups.get(groups.size() - 1).thumbs.add(thumb);

        // Первая миниатюра?
        //
        if (items.size() == 1)
            thumb.endTop = AnimatedRow.largeSize;

        // Выход
        //
        return (thumb);
    }
}
