/*
 * Shows a list of workout routines fetched from TrainingRepository. onCreateView binds the views,
 * builds the shared image options and starts a load. A load shows a spinner and clears the list. A
 * successful, non-empty result swaps in the returned list and installs a fresh adapter; any other
 * result shows the error view, and tapping it runs the load again. Each row shows the routine's
 * image, title and subtitle, and tapping a row logs an analytics event and opens the workout
 * screen for that routine's id.
 */
package com.telvavo.workoutwoman.weightloss.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telvavo.workoutwoman.weightloss.R;
import com.telvavo.workoutwoman.weightloss.repository.Callback;
import com.telvavo.workoutwoman.weightloss.repository.TrainingRepository;
import com.telvavo.workoutwoman.weightloss.repository.bean.Routine;
import com.telvavo.workoutwoman.weightloss.util.ActivityLauncher;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;
import com.telvavo.workoutwoman.weightloss.view.CustomLoadLayout;
import com.telvavo.workoutwoman.weightloss.view.ShapedImageView;
import com.tormerio.app.analytics.AnalyticsFacade;

import java.util.ArrayList;
import java.util.List;

public class RoutineFragment extends Fragment {
	
	private Context context;
	private RecyclerView routineList;
	private CustomLoadLayout loadLayout;
	private List<Routine> routines;
	private RoutineAdapter adapter;
	private DisplayImageOptions imageOptions;
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Used for image options, inflation and launching activities; onDetach sets it to null, so
		// code that runs after detach sees null.
		this.context = context;
	}
	
	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
		View view = inflater.inflate(R.layout.fragment_routine, container, false);
		bindViews(view);
		initData();
		return view;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		context = null;
	}
	
	private void bindViews(View view) {
		routineList = view.findViewById(R.id.routine_list);
		loadLayout = view.findViewById(R.id.load_layout);
		loadLayout.setOnClickErrorListener(new CustomLoadLayout.ErrorClickListener() {
			@Override
			public void onErrorClick() {
				loadRoutines();
			}
		});
	}
	
	private void initData() {
		routines = new ArrayList<>();
		// Built before the first load because every row binding hands these options to the image
		// loader; rows show the no_image drawable while loading or on failure, and images are
		// cached in memory and on disk.
		imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(ContextCompat.getDrawable(context, R.drawable.no_image))
				.showImageOnFail(ContextCompat.getDrawable(context, R.drawable.no_image))
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.build();
		loadRoutines();
	}
	
	/**
	 * The error view's retry also calls this, so it can run while a list from an earlier load is
	 * still held.
	 */
	private void loadRoutines() {
		showLoading();
		if (routines !=null && routines.size()>0) {
			routines.clear();
		}
		TrainingRepository.getInstance().loadRoutines(new Callback<List<Routine>>() {
			@Override
			public void onResult(boolean isSuccess, List<Routine> data) {
				// The callback may arrive after the fragment has left its activity; its result is
				// then dropped, because the context and views may no longer be usable.
				if (!isAdded()) {
					return;
				}
				// A failure, a null list and an empty list all lead to the error view, which
				// offers the retry.
				if (isSuccess&&data!=null && data.size()>0) {
					showContent();
					// The adapter reads this field directly, so it must be replaced before
					// setupRecycler installs the adapter.
					routines = data;
					setupRecycler();
				}else {
					showEmpty();
				}
			}
		});
	}
	
	private void setupRecycler() {
		routineList.setLayoutManager(new LinearLayoutManager(context));
		adapter = new RoutineAdapter();
		routineList.setAdapter(adapter);
	}
	
	/**
	 * Builds the workout intent from the routine id; a tap that arrives after detach does nothing
	 * because context is null.
	 */
	private void openRoutine(Routine routine) {
		if (context!=null) {
			ActivityLauncher.startActivitySafely(context, CommonUtils.createWorkoutIntent(context,routine.getId()));
		}
	}
	
	private void showContent() {
		loadLayout.hideLoading();
		loadLayout.setVisibility(View.GONE);
	}
	
	private void showLoading() {
		loadLayout.setVisibility(View.VISIBLE);
		loadLayout.showLoading();
	}
	
	private void showEmpty() {
		loadLayout.showError();
	}
	
	/**
	 * Holds no data of its own: the count and rows come from the fragment's routines field, and
	 * images use the fragment's imageOptions.
	 */
	private class RoutineAdapter extends RecyclerView.Adapter<android.support.v7.widget.RecyclerView.ViewHolder> {
		
		@Override
		public android.support.v7.widget.RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new RoutineViewHolder(LayoutInflater.from(context).inflate(R.layout.routine_list_item,parent,false));
		}
		
		@Override
		public void onBindViewHolder(android.support.v7.widget.RecyclerView.ViewHolder holder, int position) {
			((RoutineViewHolder) holder).bind(routines.get(position));
		}
		
		@Override
		public int getItemCount() {
			return routines.size();
		}
		
		class RoutineViewHolder extends android.support.v7.widget.RecyclerView.ViewHolder {
			
			ConstraintLayout itemLayout;
			ShapedImageView bgImage;
			TextView titleText;
			TextView descriptionText;
			TextView startText;
			
			RoutineViewHolder(View itemView) {
				super(itemView);
				itemLayout = itemView.findViewById(R.id.routine_item_layout);
				bgImage = itemView.findViewById(R.id.item_routine_list_bg);
				titleText = itemView.findViewById(R.id.item_routine_list_title_text);
				descriptionText = itemView.findViewById(R.id.item_routine_list_description_text);
				startText = itemView.findViewById(R.id.tv_routine_item_start);
			}
			
			void bind(final Routine routine) {
				ImageLoader.getInstance().displayImage(routine.getHomeImage(),bgImage,imageOptions);
				titleText.setText(routine.getTitle());
				descriptionText.setText(routine.getSubTitle());
				// The listener captures the routine bound here, so a recycled row always opens the
				// routine it was last bound to.
				itemLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AnalyticsFacade.logEvent("Routine_Click","type",routine.getTitle());
						openRoutine(routine);
					}
				});
			}
		}
	}
}
