/*
 * Shows one category's programs as horizontal cells: at most seven program cells, then an arrow
 * cell when there are more. Cells for category position 0 use the free layout, whose labels switch
 * on the stored isPremiumMember flag. Other categories use the not-free layout. On phones, cell
 * size comes from the screen width, and on tablets from dimension resources. A program tap passes
 * that Program to programListener, while the arrow tap passes a new Program carrying only this
 * category's position. Hero images are cleared before each load and again on recycle, so a reused
 * cell does not keep another program's picture.
 */
package com.welsalia.app.adapters

import android.app.Activity
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pixplicity.easyprefs.library.Prefs
import com.makeramen.roundedimageview.RoundedImageView
import com.welsalia.app.App
import com.welsalia.app.R
import com.welsalia.app.billing.ProgramCallback
import com.welsalia.app.frameworks.Program
import com.welsalia.app.helper.AppHelper

/**
 * categoryPosition is the owning category's row index; 0 selects free cells in resolveViewType and
 * is copied into the arrow cell's Program.
 */
class ProgramAdapter(activity: Activity,data:ArrayList<Program>,var categoryPosition:Int):BaseListAdapter<Program,RecyclerView.ViewHolder>(activity,data) {
     var programListener: ProgramCallback? = null

    /**
     * View-type ids compared in createItemViewHolder and returned by resolveViewType.
     */
    private var notFreeViewType=1
    private var freeViewType=2
    private var arrowViewType=3

    /**
     * Any type other than free or not-free gets the arrow layout.
     */
    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType==freeViewType){
            val view= LayoutInflater.from(parent.context)
                .inflate(R.layout.cell_free, parent, false)
            return FreeCellHolder(view)
        }else if(viewType==notFreeViewType){
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.cell_not_free, parent, false)
            return NotFreeCellHolder(view)
        }else{
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.cell_arrow, parent, false)
            return ArrowCellHolder(view)
        }
    }

    override fun bindItem(
        activity: Activity,
        holder: RecyclerView.ViewHolder,
        position: Int,
        data: ArrayList<Program>
    ) {

        // Views are looked up by id on every bind because the holders keep no view fields; the
        // safe casts leave a text unset if a view is missing.
        if(holder is NotFreeCellHolder){
            holder.itemView?.let {cellParent ->
                    val program=data[position]
                    (cellParent?.findViewById(R.id.txtInstructor) as? TextView?)?.text="With ${program.instructorName}"
                    (cellParent?.findViewById(R.id.txtTitle) as? TextView?)?.text=program.programTitle
                    (cellParent?.findViewById(R.id.txtLevel) as? TextView?)?.text=program.level
                    AppHelper.setLevelImage(activity, program.level, cellParent?.findViewById(R.id.imgLevel))
                    // Bundle programs show a class count and the play icon; single programs show
                    // the first class's formatted duration and the timer icon.
                    if(program.programTypeBundle){
                        (cellParent?.findViewById(R.id.txtDuration) as? TextView?)?.text="${program.numberOfClasses}${activity.getString(R.string.classes_)}"
                        (cellParent?.findViewById(R.id.imgPlay) as? ImageView?)?.setImageResource(R.drawable.ic_play_white)
                    }else{
                        // Duration comes from the first class only. With no classes, txtDuration
                        // is cleared.
                        if(program.classes.isNotEmpty()){
                            (cellParent?.findViewById(R.id.txtDuration) as? TextView?)?.text=AppHelper.formatDuration(program.classes[0].classDuration)
                        }else{
                            (cellParent?.findViewById(R.id.txtDuration) as? TextView?)?.text=""
                        }
                        (cellParent?.findViewById(R.id.imgPlay) as? ImageView?)?.setImageResource(R.drawable.ic_timer)

                    }
                if(!App.isTablet){
                    // Example: on a screen 1080 px wide, the width is 1080/1.58 = 683.5, truncated
                    // to 683, and the height is 683/1.7 = 401.8, truncated to 401.
                    val maxCellWidth=(AppHelper.getScreenWidth(activity)/1.58).toInt()
                    val maxCellHeight=(maxCellWidth/1.7).toInt()
                    var programLayoutParams=cellParent?.findViewById<LinearLayout>(R.id.lnrProgram)?.layoutParams
                    programLayoutParams?.width=maxCellWidth
                    programLayoutParams?.height=maxCellHeight
                    cellParent?.findViewById<LinearLayout>(R.id.lnrProgram)?.layoutParams=programLayoutParams
                }else{
                    var programLayoutParams=cellParent?.findViewById<LinearLayout>(R.id.lnrProgram)?.layoutParams
                    // getDimension returns pixels as a float; toInt truncates any fraction.
                    programLayoutParams?.width=App.instance.resources.getDimension(R.dimen.normal_cell_width).toInt()
                    programLayoutParams?.height=App.instance.resources.getDimension(R.dimen.normal_cell_height).toInt()
                    cellParent?.findViewById<LinearLayout>(R.id.lnrProgram)?.layoutParams=programLayoutParams
                }
                    (cellParent?.findViewById(R.id.imgHero) as? RoundedImageView?)?.setImageBitmap(null)
                // Loads the current position's hero URL into imgHero right after it was cleared.
                AppHelper.loadImage( data[position].heroImageURL,
                        (cellParent?.findViewById(R.id.imgHero) as? RoundedImageView?),
                        true,false)
                // The listener captures this bind's program, so rebinding a reused cell replaces
                // it with the new one.
                holder.itemView.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        if(programListener!=null){
                            programListener!!.onProgramSelected(program)
                        }
                    }
                })
            }
        }else if(holder is FreeCellHolder){
            holder.itemView?.let {cellParent ->
                val program=data[position]
                (cellParent?.findViewById(R.id.txtInstructor) as? TextView?)?.text="With ${program.instructorName}"
                (cellParent?.findViewById(R.id.txtTitle) as? TextView?)?.text=program.programTitle
                (cellParent?.findViewById(R.id.txtLevelsTop) as? TextView?)?.text=program.level
                // The level text and icon are filled here, but whether they are visible depends on
                // the premium check below.
                AppHelper.setLevelImage(activity, program.level, cellParent?.findViewById(R.id.imgLevelTop))
                if(program.programTypeBundle){
                    (cellParent?.findViewById(R.id.txtDuration) as? TextView?)?.text="${program.numberOfClasses}${activity.getString(R.string.classes_)}"
                    (cellParent?.findViewById(R.id.imgPlay) as? ImageView?)?.setImageResource(R.drawable.ic_play_white)
                }else{
                    if(program.classes.isNotEmpty()){
                        (cellParent?.findViewById(R.id.txtDuration) as? TextView?)?.text=AppHelper.formatDuration(program.classes[0].classDuration)
                    }else{
                        (cellParent?.findViewById(R.id.txtDuration) as? TextView?)?.text=""
                    }
                    (cellParent?.findViewById(R.id.imgPlay) as? ImageView?)?.setImageResource(R.drawable.ic_timer)

                }
                // When isPremiumMember is true, the Free label is hidden and the level
                // text and icon are shown; otherwise the reverse. The !! requires cell_free to
                // contain all three views.
                if(Prefs.getBoolean("isPremiumMember")){
                    cellParent?.findViewById<TextView>(R.id.lblFree)!!.visibility=View.GONE
                    cellParent?.findViewById<TextView>(R.id.txtLevelsTop)!!.visibility=View.VISIBLE
                    cellParent?.findViewById<ImageView>(R.id.imgLevelTop)!!.visibility=View.VISIBLE
                }else{
                    cellParent?.findViewById<TextView>(R.id.lblFree)!!.visibility=View.VISIBLE
                    cellParent?.findViewById<TextView>(R.id.txtLevelsTop)!!.visibility=View.GONE
                    cellParent?.findViewById<ImageView>(R.id.imgLevelTop)!!.visibility=View.GONE
                }
                if(!App.isTablet){
                    // Free cells are wider: at 1080 px the width is 1080/1.14 = 947.4, truncated
                    // to 947, and the height is 947/1.55 = 611.0, truncated to 610.
                    val maxCellWidth=(AppHelper.getScreenWidth(activity)/1.14).toInt()
                    val maxCellHeight=(maxCellWidth/1.55).toInt()
                    // The !! makes a cell_free layout without lnrFree throw here on phones.
                    var freeLayoutParams=cellParent?.findViewById<LinearLayout>(R.id.lnrFree)!!.layoutParams
                    freeLayoutParams?.width=maxCellWidth
                    freeLayoutParams?.height=maxCellHeight
                    cellParent?.findViewById<LinearLayout>(R.id.lnrFree)?.layoutParams=freeLayoutParams
                }else{
                    Log.e("test",""+AppHelper.getScreenWidth(activity))
                    var freeLayoutParams=cellParent?.findViewById<LinearLayout>(R.id.lnrFree)?.layoutParams
                    // Tablet free cells use the large dimension pair, while not-free cells use the
                    // normal pair.
                    freeLayoutParams?.width=App.instance.resources.getDimension(R.dimen.large_cell_width).toInt()
                    freeLayoutParams?.height=App.instance.resources.getDimension(R.dimen.large_cell_height).toInt()
                    cellParent?.findViewById<LinearLayout>(R.id.lnrFree)?.layoutParams=freeLayoutParams
                }
                (cellParent?.findViewById(R.id.imgHeroFree) as? RoundedImageView?)?.setImageBitmap(null)
                AppHelper.loadImage( data[position].heroImageURL,
                    (cellParent?.findViewById(R.id.imgHeroFree) as? RoundedImageView?),
                    true,false)
                holder.itemView.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        if(programListener!=null){
                            programListener!!.onProgramSelected(program)
                        }
                    }
                })
            }
        }else if(holder is ArrowCellHolder){
            holder.itemView.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                 // A fresh Program with only selectedCategoryPosition set tells the listener which
                 // category's arrow was tapped; its other fields keep Program's defaults.
                 var arrowProgram=Program()
                    arrowProgram.selectedCategoryPosition=categoryPosition
                    if(programListener!=null){
                        programListener!!.onProgramSelected(arrowProgram)
                    }
                }
            })
        }
    }
    // At most seven programs plus a trailing arrow cell
    override fun getItemCount(): Int {
        // Example: 12 programs give 8 positions, 0–6 as programs and 7 as the arrow; 7 programs
        // give 7 with no arrow; an empty list gives 0.
        return if(items.size>7) 8 else items.size
    }
    /**
     * With the count capped at 8, i>6 is true only for position 7, the arrow; below it, category 0
     * gets free cells and all others get not-free cells.
     */
    override fun resolveViewType(i: Int, data: ArrayList<Program>): Int {
        return if(categoryPosition==0){
            if(i>6) arrowViewType else freeViewType
        }else{
            if(i>6)arrowViewType else notFreeViewType
        }
    }
    /**
     * Drops the hero bitmap when a cell leaves the screen, so the recycled view holds no reference
     * to the old image.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        if(holder is NotFreeCellHolder){
            holder.itemView?.let {cellParent ->
                (cellParent?.findViewById(R.id.imgHero) as? RoundedImageView?)?.setImageBitmap(null)
            }
        }else if(holder is FreeCellHolder){
            holder.itemView?.let {cellParent ->
                (cellParent?.findViewById(R.id.imgHeroFree) as? RoundedImageView?)?.setImageBitmap(null)
            }
        }
    }
    /**
     * Marker holders only: bindItem and onViewRecycled tell the layouts apart by holder class and
     * find child views from itemView.
     */
    inner class FreeCellHolder(itemView:View):RecyclerView.ViewHolder(itemView)
    inner class NotFreeCellHolder(itemView:View):RecyclerView.ViewHolder(itemView)
    inner class ArrowCellHolder(itemView: View): RecyclerView.ViewHolder(itemView)
}
