/*
 * Binds news items to rows of a RecyclerView list through the shared CommonRecyclerAdapter base,
 * choosing one of two row layouts by how many images an item has. getItemViewType maps each
 * position to a header, a footer or an image type, onCreate inflates the matching layout and
 * holder, and onBind fills the title, source, tag label and images. onBind works the type out
 * again from the item's image count, so its rule must match getItemViewType's cut-off of three
 * images.
 */
package com.elritra.browser.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elritra.browser.R
import com.elritra.browser.adapter.base.CommonRecyclerAdapter
import com.elritra.browser.db.bean.NewsRetBean.NewsListBean
import com.elritra.browser.extensions.dp2px
import com.elritra.browser.extensions.loadImageWithDefault

/**
 * 新闻资讯组合适配器
 *
 */
class NewsAdapter(private val mContext: Context, mDatas: MutableList<NewsListBean>) :
    CommonRecyclerAdapter<NewsListBean>(mContext, mDatas) {

    /**
     * View type codes returned by getItemViewType and matched in onCreate and onBind.
     */
    private val TYPE_IMAGE_1 = -101
    private val TYPE_IMAGE_3 = -103

    /**
     * Position 0 is the header when one exists and the last position is the footer; other rows
     * index datas shifted by the header count, e.g. with one header, position 3 reads datas[2].
     */
    override fun getItemViewType(position: Int) = when {
        getHeaderCount() != 0 && position == 0 -> CommonRecyclerAdapter.TYPE_HEADER
        getFooterCount() != 0 && position == itemCount - 1 -> CommonRecyclerAdapter.TYPE_FOOTER
        else -> if (datas[position - getHeaderCount()].imagesList.size >= 3)
            TYPE_IMAGE_3
        else
            TYPE_IMAGE_1
    }

    /**
     * Any view type other than the two image types reaches the throw below.
     */
    override fun onCreate(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            TYPE_IMAGE_1 -> {
                val view = inflater!!.inflate(R.layout.item_news_img_1, parent, false)
                return SingleImageViewHolder(view)
            }
            TYPE_IMAGE_3 -> {
                val view = inflater!!.inflate(R.layout.item_news_img_3, parent, false)
                return ThreeImagesViewHolder(view)
            }
            else -> throw NullPointerException()
        }
    }

    override fun onBind(viewHolder: RecyclerView.ViewHolder?, realPosition: Int, data: NewsListBean) {
        // Uses the same cut-off as getItemViewType, so the cast in each branch matches the holder
        // onCreate built for this row.
        when (if (data.imagesList.size >= 3) TYPE_IMAGE_3 else TYPE_IMAGE_1) {
            TYPE_IMAGE_1-> {
                // 单图片
                with((viewHolder as SingleImageViewHolder).itemView) {
                    // 图片
                    val image = findViewById<ImageView>(R.id.image_type_1)
                    // A news item with no images hides the picture; with one or two, only the
                    // first is shown. Visibility is set on both paths because a recycled row may
                    // still carry the state of its last item.
                    if (data.imagesList.isEmpty()){
                        image.visibility = View.GONE
                    }else{
                        // The two size arguments are 120 dp and 90 dp turned into pixels for this
                        // device.
                        image.loadImageWithDefault(data.imagesList!![0].imgPath, R.drawable.image_default, false,
                            mContext.dp2px(120.0f), mContext.dp2px(90.0f))
                        image.visibility = View.VISIBLE
                    }
                    // 文字
                    val textView = findViewById<TextView>(R.id.title_type_1)
                    textView.text = data.title
                    // 标记
                    val tagText = findViewById<TextView>(R.id.tagText_type_1)
                    // Flags are checked in order, so an item marked both hot and video shows only
                    // the hot label; the video flag shows the string resource named ad. With no
                    // flag equal to "1", the label is hidden again so a recycled row loses its old
                    // tag.
                    when{
                        data.hotNews!=null&&data.hotNews == "1"->{
                            tagText.text = mContext.resources.getString(R.string.hot)
                            tagText.visibility = View.VISIBLE
                        }
                        data.videoNews!=null&&data.videoNews == "1"->{
                            tagText.text = mContext.resources.getString(R.string.ad)
                            tagText.visibility = View.VISIBLE
                        }
                        data.recommondNews!=null&&data.recommondNews == "1"->{
                            tagText.text = mContext.resources.getString(R.string.recommend)
                            tagText.visibility = View.VISIBLE
                        }
                        else-> tagText.visibility = View.GONE
                    }
                    // 来源
                    val source = findViewById<TextView>(R.id.source_type_1)
                    source.text = data.source
                }
            }
            TYPE_IMAGE_3-> {
                // 3图片
                with((viewHolder as ThreeImagesViewHolder).itemView) {
                    // 图片1
                    val image1 = findViewById<ImageView>(R.id.image_1)
                    // This branch is reached only with at least three images, so indexes 0 and 1
                    // exist.
                    image1.loadImageWithDefault(data.imagesList!![0].imgPath, R.drawable.image_default, false,
                        mContext.dp2px(120.0f), mContext.dp2px(90.0f))
                    // 图片2
                    val image2 = findViewById<ImageView>(R.id.image_2)
                    image2.loadImageWithDefault(data.imagesList!![1].imgPath, R.drawable.image_default, false,
                        mContext.dp2px(120.0f), mContext.dp2px(90.0f))
                    // 图片3
                    val image3 = findViewById<ImageView>(R.id.image_3)
                    if (data.imagesList.size == 2) {
                        image3.visibility = View.INVISIBLE
                    } else {
                        image3.loadImageWithDefault(
                            data.imagesList!![2].imgPath,
                            R.drawable.image_default,
                            false,
                            mContext.dp2px(120.0f),
                            mContext.dp2px(90.0f)
                        )
                        image3.visibility = View.VISIBLE
                    }
                    // 文字
                    val textView = findViewById<TextView>(R.id.title)
                    textView.text = data.title
                    // 标记
                    val tagText = findViewById<TextView>(R.id.tagText)
                    // Same precedence as the single-image row: hot, then video, then recommend,
                    // else hidden.
                    when{
                        data.hotNews!=null&&data.hotNews == "1"->{
                            tagText.text = mContext.resources.getString(R.string.hot)
                            tagText.visibility = View.VISIBLE
                        }
                        data.videoNews!=null&&data.videoNews == "1"->{
                            tagText.text = mContext.resources.getString(R.string.ad)
                            tagText.visibility = View.VISIBLE
                        }
                        data.recommondNews!=null&&data.recommondNews == "1"->{
                            tagText.text = mContext.resources.getString(R.string.recommend)
                            tagText.visibility = View.VISIBLE
                        }
                        else-> tagText.visibility = View.GONE
                    }
                    // 来源
                    val source = findViewById<TextView>(R.id.source)
                    source.text = data.source
                }
            }
        }
    }

    /**
     * Both holders add nothing to Holder; they exist so the casts in onBind can tell the two
     * layouts apart.
     */
    inner class SingleImageViewHolder(view: View) : Holder(view)
    inner class ThreeImagesViewHolder(view: View) : Holder(view)
}
