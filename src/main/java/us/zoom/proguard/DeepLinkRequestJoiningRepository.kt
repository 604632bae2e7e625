package us.zoom.proguard

import com.belrozo.videobox.ptapp.IMProtos
import kotlinx.coroutines.flow.Flow

/** Join requests that arrive through deep links, one flow per kind of event. */
interface DeepLinkRequestJoiningRepository {
    fun getJoinRequestFlow(): Flow<IMProtos.GroupCallBackInfo>
    fun getJoinUpdateFlow(): Flow<IMProtos.GroupCallBackInfo>
    fun getJoinRemoveFlow(): Flow<IMProtos.GroupCallBackInfo>
    fun getJoinEventFlow(): Flow<IMProtos.GroupCallBackInfo>
    fun init()
    fun release()
}
