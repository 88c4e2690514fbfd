package app.devicelist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvolio.dvrsecuritysolutions2.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.connection.ConnectionConfig;
import app.core.DeviceDatabase2;
import app.core.Localizer;
import app.core.PlaylistStore;
import app.core.SettingsPrefs;
import app.touch.ItemTouchAdapter;
import app.touch.ItemTouchViewHolder;
import app.ui.SwipeRevealListener;

// 장치 목록(리스트, 타일) 을 RecyclerView 형태로 보여주기 위한 Adapter
public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceViewHolder> implements ItemTouchAdapter {

    // DeviceViewHolder 에서 생기는 이벤트를 받아 동작을 수행할 리스너 인터페이스
    public interface DeviceActionListener {

        void onEditDevice(ConnectionConfig device); // 장치 편집 요청

        void onDeleteDevice(ConnectionConfig device); // 장치 삭제 요청

        void onAllSelectedChanged(boolean enabled); // 표시된 장치가 모두 선택되었는지 알림

        void onFilterState(boolean enabled); // 필터로 장치를 걸렀나 알려줌

        /**
         * onSettled always passes false here, and onTouchEnd passes hasMoved.
         */
        void onSwiping(boolean touched); // 장치를 옆으로 드래그하는 중

        void onStartDrag(RecyclerView.ViewHolder view); // 장치 순서 변경을 위해 드래그하기 시작함

        // 장치를 눌렀을때 장치 기능 화면으로 넘어가도록
        void onDeviceSelected(ConnectionConfig device);

        // 장치 정보 요청
        void onInfoRequested(ConnectionConfig device);

    }


    private final ArrayList<ConnectionConfig> allItems = new ArrayList<>(); // 목록에 표시될 전체 장치 목록
    private final ArrayList<ConnectionConfig> visibleItems = new ArrayList<>(); // allItems 를 필터링 하여 얻은 실제로 화면에 표시되는 목록
    private final Context context;

    private DeviceActionListener listener = null; // 장치 목록에서 일어나는 장치 동작 요청 이벤트를 처리할 Listener
    private String searchQuery = null; // 검색할 장치 쿼리
    private String primaryDeviceId = null; // 대표 장치 UUID
    private int viewMode = 0; // 현재 장치 목록 보기 모드

    // 장치 순서 변경 모드
    private boolean dragMode = false;
    // 장치 선택 모드
    private boolean selectionMode = false;

    // 장치 목록에서 생기는 이벤트를 처리할 CallBack 인터페이스 함수들
    private final SwipeRevealListener.SwipeRevealCallback swipeCallback = new SwipeRevealListener.SwipeRevealCallback() {

        // 장치 스와이프가 끝난 후 작업
        @Override public void onLongPress(){
            // 리스너가 설정되어 있으며, 선택 모드가 아니라면 장치 필터링 여부 알림
            if( listener != null && !selectionMode )
                listener.onFilterState( searchQuery != null );
        }

        @Override public void onSingleTap(View targetView) {
            // 선택한 장치 View 가 없다면 아무것도 안함
            if( targetView == null )
                return;

            // The holder is stored in the slide layer's tag by onBindViewHolder, and
            // holder.position is an index into visibleItems.
            DeviceViewHolder holder = (DeviceViewHolder) targetView.getTag();
            if( holder == null )
                return;

            // 어떤 장치를 선택했는지 기억
            final ConnectionConfig selectedDevice = visibleItems.get( holder.position );

            // 장치를 옆으로 밀어서 닫기 동작
            if (targetView.getTranslationX() != 0f) {
                // targetView is the slide layer itself, because its tag is the holder. resetSwipe
                // looks up slide_cover_layer again from the parent, so a parent without that id is
                // left untouched.
                ViewGroup slideLayer = (ViewGroup) targetView.getParent();
                resetSwipe( slideLayer ); // 옆으로 드래그를 끝냄
            }
            // 장치 선택 모드에서의 동작
            else if (selectionMode) {
                // selected holds the selection state in this adapter. setChecked fires
                // onCheckedChange when the state changes, and that listener writes the value again
                // and updates the select-all state.
                selectedDevice.selected = !selectedDevice.selected;
                holder.selectCheckBox.setChecked( selectedDevice.selected );
            }
            // 일반 상황 (장치 선택 or 장치 순서 변경 모드 에서의 장치 선택)
            else if ( listener != null ) {
                // 선택한 장치 기능 화면으로 넘어가게 선언
                listener.onDeviceSelected( selectedDevice );
            }
        }

        // 장치 스와이프 시작
        @Override public void onSettled(View targetView) {
            // 드래그 상황임을 리스너에게 전달
            if( listener != null )
                listener.onSwiping( false );
        }

        // 장치 스와이프 터치 상태 변경
        @Override public void onTouchEnd(View targetView, boolean hasMoved) {
            // 드래그 상황임을 리스너에게 전달
            if( listener != null )
                listener.onSwiping( hasMoved );
        }
    };

    // 장치 아이템 버튼들에 사용되는 클릭 리스너들
    private final View.OnClickListener onItemClick = view -> {
    };

    private final View.OnClickListener onEditClick = (View targetView) -> {
        // 태그에서 선택된 장치 position 얻기
        final Integer position = (Integer) targetView.getTag();
        if (position == null)
            return;

        // The tag is the visibleItems index from the last bind, so it is valid only until the
        // filtered list changes.
        final ConnectionConfig selectedDevice = visibleItems.get( position );
        if( listener != null )
            listener.onEditDevice(selectedDevice); // 장치 편집 요청
    };

    private final View.OnClickListener onDeleteClick = (View targetView) -> {
        // 태그에서 선택된 장치 position 얻기
        final Integer position = (Integer) targetView.getTag();
        if (position == null)
            return;

        final ConnectionConfig selectedDevice = visibleItems.get( position );
        if( listener != null )
            listener.onDeleteDevice(selectedDevice); // 장치 제거 요청
    };

    private final CompoundButton.OnCheckedChangeListener onCheckedChange = (CompoundButton view, boolean isChecked) -> {
        // 어떤 장치가 변경되었는지 태그에서 position 얻기
        final Integer position = (Integer) view.getTag();
        if (position == null)
            return;

        // 장치의 선택 상태 저장
        final ConnectionConfig selectedDevice = visibleItems.get( position );
        selectedDevice.selected = isChecked;

        // 모든 장치의 선택여부 검사하여 전체선택 상태 업데이트 요청
        updateSelectAllState();
    };

    public DeviceListAdapter(Context context)
    {
        // 장치 정보 요청 리스너 (사용되지 않음)
        final View.OnClickListener onInfoClick = view -> requestInfo(view);

        this.context = context;
        reloadDevices();
    }

    // 옆으로 밀린 장치 슬라이드 레이어를 원위치로 되돌림
    private void resetSwipe( View view )
    {
        ViewGroup slideLayer = view.findViewById(R.id.slide_cover_layer);
        if( slideLayer == null )
            return;

        // Slides the layer back over 150 ms.
        slideLayer.animate().setDuration(150L).translationX(0f).start();
    }

    // 태그의 position 에 해당하는 장치 정보 요청
    private void requestInfo( View targetView )
    {
        final Integer position = (Integer) targetView.getTag();
        if (position == null)
            return;

        final ConnectionConfig selectedDevice = visibleItems.get( position );
        if( listener != null )
            listener.onInfoRequested(selectedDevice);
    }

    private boolean handleTouchDown(DeviceViewHolder holder, View view, MotionEvent event)
    {
        // 터치 다운 이벤트 발생시 (손을 떼지 않음 상태)
        if( event.getAction() == MotionEvent.ACTION_DOWN && this.listener != null )
        {
            // Returns false so the touch is not consumed. The down event only asks the listener to
            // start the drag.
            this.listener.onStartDrag( holder );
        }

        return false;
    }

    // 장치 필터링 수행 메소드
    private void applyFilter( String query )
    {
        // 어떤 쿼리에 대한 필터링되었는지 저장
        this.searchQuery = query;

        // 필터링된 결과를 출력할 목록 초기화
        this.visibleItems.clear();

        // 필터링을 수행할 쿼리 유효성 검사
        Pattern pattern = null;
        // setSearchFilter always wraps the query in one capturing group, and a device matches only
        // when find() succeeds and the pattern has at least one group. A raw query with no group
        // never matches anything. "()" is the group for an empty query, so it shows every device
        // instead of matching everywhere.
        if (query != null && !query.isEmpty() && !query.equals("()"))
            pattern = Pattern.compile(query, Pattern.CASE_INSENSITIVE );

        // 비어있는 쿼리에 대한 예외 처리
        if( pattern == null )
            this.visibleItems.addAll( allItems ); // 필터 없이 전체 장치 표시
        else
        {
            // 쿼리 가공 및 필터링 작업
            for (ConnectionConfig connectionConfig : allItems) {
                // 예외 처리
                if (connectionConfig.name == null)
                    continue;

                // 검색하였을대 장치 이름과 일치하도록
                final Matcher matcher = pattern.matcher(connectionConfig.name);

                // 일치하는 장치를 목록에 뛰우기 위해 동작하게
                if (matcher.find() && matcher.groupCount() > 0 )
                    this.visibleItems.add(connectionConfig);
                // 장치 이름에 쿼리가 없다면, 장치 주소에서도 검색
                else if (connectionConfig.userDataAddr != null && !connectionConfig.userDataAddr.isEmpty() )
                {
                    final Matcher addressMatcher = pattern.matcher(connectionConfig.userDataAddr);
                    // The address is searched only when the name did not match, so a device is
                    // added at most once.
                    if (addressMatcher.find() && addressMatcher.groupCount() > 0 )
                        this.visibleItems.add(connectionConfig);
                }
            }

        }
    }

    // 전체 선택 모드의 버튼 상태 반영 함수
    private void updateSelectAllState() {
        // 비어있지 않으면서 장치 선택상태가 모두 true 인지 구함
        boolean isAllSelected = !visibleItems.isEmpty();
        // An empty visible list reports false, so select-all is never shown as checked with
        // nothing listed.
        for (ConnectionConfig item : visibleItems) {
            if (!item.selected) {
                isAllSelected = false;
                break;
            }
        }

        // 전체선택 UI 업데이트 요청
        if( listener != null )
            listener.onAllSelectedChanged(isAllSelected);
    }

    // 드래그로 순서를 변경한 장치들을 저장하고 장치목록을 업데이트 하는 함수
    private void reindexDevices()
    {
        // The order is saved to the DB and the playlist is reloaded from it before reloadDevices,
        // so allItems is rebuilt from the stored order and the filter is reapplied.
        final int count = allItems.size();

        // 모든 장치 아이템의 순서를 1 부터 재배열
        for( int i=0; i<count; ++i )
        {
            // The order is stored 1-based in sortOrder, so three devices get 1, 2 and 3 in
            // their current list order.
            allItems.get(i).sortOrder = i + 1;
        }

        // 변경된 장치 순서를 DB 에 저장
        DeviceDatabase2.saveDevices(allItems, false);

        // 모든 장치들의 순서가 변경 되었으므로 장치 목록 업데이트
        PlaylistStore.loadItems();

        // 장치 데이터 업데이트 와 뷰 갱신 수행
        reloadDevices();
    }

    // 현재 등록된 전체 장치 개수
    public int getTotalCount()
    {
        // Counts every stored device. getItemCount counts only the filtered ones.
        return allItems.size();
    }

    // 현재 화면에 출력되는 장치 아이템 얻음
    public ConnectionConfig getItem( int position )
    {
        return visibleItems.get(position);
    }

    // 전체 장치 중 선택 상태인 장치 아이템 얻음
    public List<ConnectionConfig> getSelectedItems()
    {
        ArrayList<ConnectionConfig> outItems = new ArrayList<>();
        // Scans allItems, so a device selected and then hidden by the filter is still returned.
        // selectAll only changes visible devices.
        for (ConnectionConfig item : allItems) {
            if (item.selected)
                outItems.add(item);
        }

        return outItems;
    }

    // 현재 장치 드래그로 장치 순서 편집 가능상태 여부
    public boolean isDragMode() { return dragMode; }

    // 현재 장치 선택 모드 여부
    public boolean isSelectionMode() { return selectionMode; }

    // 장치 아이템들이 비어있는지 여부
    public boolean isListEmpty(){ return visibleItems.isEmpty(); }


    // RecyclerView 가 각 position 에 해당하는 아이템들을 출력하기위해 호출하는 메소드
    @SuppressLint({"ClickableViewAccessibility", "RecyclerView"})
    @Override public void onBindViewHolder(@NonNull DeviceViewHolder holder, final int position)
    {
        // position 에 해당하는 장치 아이템 데이터 얻기
        final ConnectionConfig item = getItem(position);

        // 각 position 과 장치 UI 를 묶기위한 임시 저장
        holder.position = position;

        // 스와이프, 탭 이벤트 리스너 생성
        SwipeRevealListener listener = new SwipeRevealListener( new View[]{ holder.deleteButton } );
        listener.setCallback(swipeCallback);

        // 각 장치 아이템 View 와 장치 매칭시킴
        holder.position = position;

        // 슬라이드 레이어 포커스 비활성화
        holder.slideLayer.setFocusable(false);
        holder.slideLayer.setOnTouchListener( listener ); // 장치 옆으로 드래그 터치 연결
        // A recycled view may still be swiped open from its previous item.
        holder.slideLayer.setTranslationX(0); // 장치 위치 원복(드래그 되어있을 수 있어서)
        // onSingleTap reads this tag to find the holder and its position.
        holder.slideLayer.setTag( holder ); // 장치 아이템 View 에 ViewHolder 태그 넣기

        // 장치 이름 출력
        if( item.deviceUuid != null && item.deviceUuid.equals(this.primaryDeviceId) )
        {
            final String nameAndLevelFormat =  item.name + " (" + Localizer.translate("l10n_primary") + ")";
            holder.nameText.setText( nameAndLevelFormat );
            // Marquee scrolling runs only for the primary device, whose name is lengthened by the
            // label.
            holder.nameText.setSelected( true ); // 미리 설정했던 마퀴 기능 활성화
        }
        else
        {
            holder.nameText.setText( item.name );
            holder.nameText.setSelected( false ); // 미리 설정했던 마퀴 기능 비활성화
        }
        holder.nameText.setEnabled( true );

        // 장치가 접속중인 호스트 또는 IP 출력
        final String addrString = item.userDataPort == 0 ?
                item.userDataAddr : item.userDataAddr + " : " + item.userDataPort;
        holder.metaText.setText(addrString);

        // 장치 Push Noti 지원 아이콘 표시
        if( item.pushSupported && item.pushDeviceId != null && !item.pushDeviceId.isEmpty() )
            holder.metaText.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    0, 0, R.drawable.icon_push_support,0
            );
        else
            holder.metaText.setCompoundDrawablesRelativeWithIntrinsicBounds( 0, 0, 0,0 );

        // 장치 수정 버튼 리스너 설정, 업데이트 버튼은 숨김
        holder.editButton.setTag(position);
        holder.editButton.setFocusable(false);
        holder.editButton.setOnClickListener( onEditClick );
        // The update button is always hidden in this adapter.
        holder.updateButton.setVisibility( View.GONE );

        // 장치 삭제 버튼 리스너 와 레이블 설정
        holder.deleteButton.setTag(position);
        holder.deleteButton.setFocusable(false);
        holder.deleteButton.setText( Localizer.translate("l10n_delete") );
        holder.deleteButton.setOnClickListener( onDeleteClick );

        // 장치 선택 체크박스 리스너
        holder.selectCheckBox.setTag(position);
        holder.selectCheckBox.setFocusable(false);
        holder.selectCheckBox.setChecked( item.selected );
        holder.selectCheckBox.setOnCheckedChangeListener( onCheckedChange );

        // 드래그 모드 가짜 레이어에 클릭 리스너 연결
        holder.dragFakeLayer.setOnClickListener(onItemClick);

        // 장치 순서변경을 위해 드래그하기위한 핸들 핸들러 설정
        holder.dragHandle.setOnTouchListener((view, event) -> handleTouchDown(holder, view, event));

        // 모드별 버튼 표시/비표시 및 위치
        if( dragMode )
        {
            // 장치 순서 변경 모드이기 때문에 드래그 핸들, 모드 관련 가짜 레이어만 보이게 변경
            holder.dragHandle.setVisibility(View.VISIBLE);
            holder.dragFakeLayer.setVisibility(View.VISIBLE);
            holder.buttonLayer.setVisibility(View.INVISIBLE);
            holder.deleteButton.setVisibility(View.INVISIBLE);
            holder.selectCheckBox.setVisibility(View.INVISIBLE);
        }
        else if( selectionMode )
        {
            // 장치 선택 모드 이기 때문에 선택 체크상자만 보이게 변경
            holder.dragHandle.setVisibility(View.INVISIBLE);
            holder.dragFakeLayer.setVisibility(View.GONE);
            holder.buttonLayer.setVisibility(View.INVISIBLE);
            holder.deleteButton.setVisibility(View.INVISIBLE);
            holder.selectCheckBox.setVisibility(View.VISIBLE);
        }
        else
        {
            // 일반적인 장치 버튼 보기 상태로 설정
            holder.dragHandle.setVisibility(View.INVISIBLE);
            holder.dragFakeLayer.setVisibility(View.GONE);
            holder.buttonLayer.setVisibility(View.VISIBLE);
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.selectCheckBox.setVisibility(View.INVISIBLE);
        }

        // 썸네일 ImageView 가 없는 레이아웃이면 패스
        if( holder.thumbnail != null )
        {
            // 장치 이미지 갱신
            if( item.dvrImage == null )
                item.dvrImage = DeviceDatabase2.getDvrImage( item.deviceUuid );

            // DB 에 이미지가 없다면 no_dvr_image 이미지 표시
            if( item.dvrImage == null )
                holder.thumbnail.setImageResource( R.drawable.no_dvr_image );

            // DB 이미지가 있다면 해당 이미지 표시
            else
                holder.thumbnail.setImageBitmap( item.dvrImage );
        }

    }


    // RecyclerView 가 각 position 에 해당하는 아이템들을 출력하기위해 장치 아이템 View 를 생성하는 메소드
    @NonNull
    @Override public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        // 레이아웃 Inflater 얻기
        LayoutInflater inflater = LayoutInflater.from(this.context);

        // view 타입에 해당하는 장치 View 얻기
        int layoutId;
        // The viewType is the same viewMode for every row. 1 selects the thumbnail layout, 2 the
        // screen layout, and 0 or any other value the simple layout.
        if (viewType == 1) // 썸네일 보기 모드
            layoutId = R.layout.item_device_thumb;
        else if (viewType == 2) // 화면 보기 모드
            layoutId = R.layout.item_device_screen;
        else // 리스트 보기 모드
            layoutId = R.layout.item_device_simple;

        // 장치 View 리턴
        View view = inflater.inflate(layoutId, parent, false);
        return new DeviceViewHolder( view );
    }

    // 장치 아이템 목록을 다시 로딩하는 함수
    public void reloadDevices()
    {
        // 대표 장치 UUID 다시 불러오기
        final SharedPreferences setting = SettingsPrefs.getSettings( this.context );
        // The primary device is read again on each reload, so a change in settings shows on the
        // next reload.
        this.primaryDeviceId = setting.getString("primaryDeviceID", null );

        // 장치 아이템 데이터를 현재 저장된 장치들로 채움
        allItems.clear(); // 중복방지를 위해 초기화
        // The list is cleared first because items are appended, not replaced.
        allItems.addAll( PlaylistStore.getItems() );

        // 검색 필터를 적용
        applyFilter(searchQuery);
    }

    // 화면에 표시된 장치들을 전체선택/전체해제 하고 전체선택 상태 업데이트
    public void selectAll( boolean isSelectAll )
    {
        for( ConnectionConfig item : visibleItems )
        {
            item.selected = isSelectAll;
        }

        // UI 상태 업데이트
        updateSelectAllState();
    }

    /** 시스템 메소드 오버라이딩 **/

    // 아이템 개수를 구할때 호출됨 (getItemCount)
    @Override public int getItemCount() {
        return visibleItems.size();
    }

    // 아이템을 드래그할때 호출됨 (drag and drop)
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // The same indices are applied to allItems and visibleItems. They refer to the same device
        // only while visibleItems mirrors allItems in full, which is the case when no filter is
        // set.
        final ConnectionConfig moved = allItems.remove(fromPosition);
        allItems.add(toPosition, moved);
        visibleItems.remove(fromPosition);
        visibleItems.add(toPosition, moved);

        // 아이템 이동 알림
        notifyItemMoved(fromPosition, toPosition);
        return true;  // 아이템 이동 완료
    }

    // UI 에 보여지는 모드,형태별로 각기 다른 타입의 leyout 을 위해 호출됨(getItemViewType)
    @Override public int getItemViewType( int position )
    {
        // Every position reports the current viewMode, so all rows share one layout.
        return this.viewMode;
    }

    // 장치 목록 보기 모드 설정
    public void setViewMode( int mode )
    {
        // The adapter is not notified here. Callers must refresh the list for the new layout to be
        // used.
        this.viewMode = mode;
    }

    // 장치 목록 보기 모드를 0 -> 1 -> 2 -> 0 순서로 변경
    public void cycleViewMode()
    {
        // Any value other than 0 or 1 goes back to 0.
        final int mode = this.viewMode;
        if( mode == 0 )
            this.viewMode = 1;
        else if( mode == 1 )
            this.viewMode = 2;
        else
            this.viewMode = 0;
    }

    // 장치 검색을 위한 필터 쿼리 설정하고 장치 목록을 갱신 수행
    public void setSearchFilter(CharSequence query) {
        // 검색 쿼리 예외 처리
        if( query == null || query.length() < 1 )
        {
            // An empty query clears the filter and returns before updateSelectAllState, so the
            // select-all state is not refreshed on this path.
            applyFilter(null);
            return;
        }

        // 장치 검색 로직 및 쿼리 생성전 기본 쿼리 시작 패턴
        final StringBuilder searchQuery = new StringBuilder("(");

        // 입력 문자를 정규식으로 변환 (특수문자는 이스케이프, 초성은 해당 음절 범위로)
        for (int i = 0; i < query.length(); i++)
        {
            final char c = query.charAt(i);
            // Regex metacharacters fall through with break, so a backslash is added and then the
            // character itself. Initial consonants use continue, which replaces the character with
            // a class holding the jamo and its syllable range. For example, "a.b" becomes "(a\.b)"
            // and "ㅎ" becomes "([ㅎ하-힣])".
            switch (c)
            {
                case ']':
                case '^':
                case '[':
                case '\\':
                case '+':
                case '*':
                case '{':
                case '(':
                case '?':
                case '$':
                case ')':
                case '.':
                case '}':
                case '|':
                    searchQuery.append("\\");
                    break;
                case 'ㅇ':
                    searchQuery.append("[ㅇ아-잏]");
                    continue;
                case 'ㅁ':
                    searchQuery.append("[ㅁ마-밓]");
                    continue;
                case 'ㅂ':
                    searchQuery.append("[ㅂ바-빟]");
                    continue;
                case 'ㅃ':
                    searchQuery.append("[ㅃ빠-삫]");
                    continue;
                case 'ㅅ':
                    searchQuery.append("[ㅅ사-싷]");
                    continue;
                case 'ㅆ':
                    searchQuery.append("[\u3146\uc2f8-\uc543]");
                    continue;
                case 'ㄱ':
                    searchQuery.append("[\u3131\uac00-\uae4b]");
                    continue;
                case 'ㄲ':
                    searchQuery.append("[ㄲ까-낗]");
                    continue;
                case 'ㅈ':
                    searchQuery.append("[ㅈ자-짛]");
                    continue;
                case 'ㅉ':
                    searchQuery.append("[ㅉ짜-찧]");
                    continue;
                case 'ㅊ':
                    searchQuery.append("[ㅊ차-칳]");
                    continue;
                case 'ㅋ':
                    searchQuery.append("[ㅋ카-킿]");
                    continue;
                case 'ㅌ':
                    searchQuery.append("[\u314c\ud0c0-\ud30b]");
                    continue;
                case 'ㅍ':
                    searchQuery.append("[ㅍ파-핗]");
                    continue;
                case 'ㅎ':
                    searchQuery.append("[ㅎ하-힣]");
                    continue;
                case 'ㄴ':
                    searchQuery.append("[ㄴ나-닣]");
                    continue;
                case 'ㄷ':
                    searchQuery.append("[ㄷ다-딯]");
                    continue;
                case 'ㄸ':
                    searchQuery.append("[ㄸ따-띻]");
                    continue;
                case 'ㄹ':
                    searchQuery.append("[\u3139\ub77c-\ub9c7]");
                    continue;
                default:
                    break;
            }

            // Reached for escaped and ordinary characters only, never for a consonant that was
            // expanded above.
            searchQuery.append(c);
        }

        searchQuery.append(")"); // 그룹 마무리

        // 생성된 검색 쿼리로 필터링 수행
        applyFilter( searchQuery.toString() );

        // 전체 선택 체크상자 선택 여부 업데이트
        updateSelectAllState();
    }

    // 장치의 위치를 드래그하여 변경할 수 있는 Drag 모드 설정
    public void setDragMode( boolean dragMode )
    {
        this.dragMode = dragMode;
        // These flags are static on SwipeRevealListener, so they affect every row listener and not
        // only this adapter's rows.
        SwipeRevealListener.globallyLocked = dragMode;
    }

    // RecyclerView 의 장치 아이템에서 일반 버튼 모드와 장치를 선택할 수 있는 CheckBox 모드
    public void setSelectionMode( boolean selectionMode )
    {
        this.selectionMode = selectionMode;
        // Selection is cleared on every device, including hidden ones, both when entering and when
        // leaving selection mode.
        SwipeRevealListener.touchBlocked = selectionMode;

        // 선택된 장치가 있었다면 초기화
        for( ConnectionConfig item : allItems )
        {
            item.selected = false;
        }
    }

    // 장치 목록에서 발생하는 이벤트 처리할 리스너 설정
    public void setListener( DeviceActionListener listener )
    {
        this.listener = listener;
    }

    // 기본 보기 타입
    public static int getDefaultViewType(){ return 1; }

    // RecyclerView 의 각 장치 아이템에서 자주 사용하는 ViewGroup 을 미리 참조 한 홀더 클래스
    public class DeviceViewHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder {
        /**
         * Updated on each bind and read by onSingleTap.
         */
        private int position = 0;

        private final ViewGroup slideLayer;
        private final ImageView thumbnail;
        private final TextView nameText;
        private final TextView metaText;
        private final ViewGroup buttonLayer;
        private final ImageButton editButton;
        private final ImageButton updateButton;
        private final Button deleteButton;
        private final CheckBox selectCheckBox;
        private final ImageView dragHandle;
        private final View dragFakeLayer;

        @Override
        @SuppressLint("NotifyDataSetChanged")
        public void onItemMoveFinished() {

            // 장치 순서를 드래그로 변경한 경우이므로 reindex 수행
            DeviceListAdapter.this.reindexDevices();
            // The reindex has already saved and reloaded the devices, so a failure in the notify
            // call is only logged.
            try {
                // 장치 목록 갱신
                DeviceListAdapter.this.notifyDataSetChanged();
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        // 자주 사용하는 장치 아이템 ViewGroup 들을 미리 찾아 갖고 있는 생성자
        private DeviceViewHolder(View itemView) {
            super(itemView);

            // thumbnail may be null in a layout without that view, and onBindViewHolder checks for
            // this.
            this.slideLayer = itemView.findViewById(R.id.slide_cover_layer); // 장치 옆으로 밀어서 삭제 버튼 표시에 사용되는 overlay
            this.thumbnail = itemView.findViewById(R.id.thumbnail_image); // 장치 썸네일 이미지
            this.nameText = itemView.findViewById(R.id.name_text); // 장치 이름 텍스트
            this.metaText = itemView.findViewById(R.id.meta_text); // 장치 접속 정보
            this.dragHandle = itemView.findViewById(R.id.drag_handle); // 장치 위치를 드래그하여 바꾸기 위해 사용
            this.dragFakeLayer = itemView.findViewById(R.id.drag_mode_fake_layer); // 드래그 모드 가짜 overlay
            this.buttonLayer = itemView.findViewById(R.id.button_layer); // 기본 장치 수정,업데이트 버튼 레이어
            this.editButton = itemView.findViewById(R.id.edit_btn); // 장치 편집 기능
            this.updateButton = itemView.findViewById(R.id.update_btn); // 장치 업데이트 버튼
            this.deleteButton = itemView.findViewById(R.id.delete_btn); // 장치 삭제 기능
            this.selectCheckBox = itemView.findViewById(R.id.select_checkbox); // 장치 선택 기능
        }
    }
}
