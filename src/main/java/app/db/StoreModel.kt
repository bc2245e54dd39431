/*
 * Builds the ObjectBox store in two halves. model() writes the schema bytes, declaring eight
 * entities through entity(), and builder() pairs those bytes with each entity's Info so the store
 * can map classes to entities. Property ids come from the order of the Prop arguments, so
 * reordering, inserting or removing a Prop changes ids that must match the Info classes and the
 * stored data.
 */
package app.db

import com.selrovik.keystone.android.upload.analytics.FileUploadLogMapInfo
import com.selrovik.keystone.android.upload.model.DateSizeMapInfo
import com.selrovik.keystone.android.upload.model.FailedItemMapInfo
import com.selrovik.keystone.android.upload.model.FileGroupRenamedMapInfo
import com.selrovik.keystone.android.upload.model.FileHashInfo
import com.selrovik.keystone.android.upload.model.HashFileIdInfo
import com.selrovik.keystone.android.upload.model.HashFileInfo
import com.selrovik.keystone.android.upload.model.UploadItemMapInfo
import io.objectbox.BoxStoreBuilder
import io.objectbox.ModelBuilder
import io.objectbox.model.EntityFlags
import io.objectbox.model.PropertyFlags
import io.objectbox.model.PropertyType

/**
 * The upload cache's store model (what ObjectBox's build plugin writes as MyObjectBox): each
 * entity with its property ids and uids, and a builder that knows the entity infos. The ids are
 * the ones the Info classes give; a uid is 1000 * entity id + property id, an index uid 9000 + id.
 * Each entity is read through its no-argument constructor, its fields set by name.
 */
object StoreModel {
    private const val ID = PropertyFlags.ID
    private const val INDEX = PropertyFlags.INDEXED
    private const val NOT_NULL = PropertyFlags.NOT_NULL

    /**
     * An indexId of 0 means no index. A non-null target makes a to-one relation to that entity
     * through the field named by toOne.
     */
    private class Prop(
        val name: String, val type: Short, val flags: Int = 0, val indexId: Int = 0,
        val target: String? = null, val toOne: String? = null
    )

    @JvmStatic
    fun builder(): BoxStoreBuilder {
        val builder = BoxStoreBuilder(model())
        listOf(
            FileGroupRenamedMapInfo.instance, FileHashInfo.instance, HashFileInfo.instance,
            UploadItemMapInfo.instance, DateSizeMapInfo.instance, FailedItemMapInfo.instance,
            HashFileIdInfo.instance, FileUploadLogMapInfo.instance
        ).forEach { builder.entity(it) }
        return builder
    }

    private fun model(): ByteArray {
        val model = ModelBuilder()
        val id = Prop("id", PropertyType.Long, ID)
        // ID_SELF_ASSIGNABLE lets a put keep an id the object already carries instead of having
        // the store assign one.
        val assignableId = Prop("id", PropertyType.Long, ID or PropertyFlags.ID_SELF_ASSIGNABLE)
        entity(model, "FileGroupRenamedMap", 1, assignableId, Prop("fileGroupId", PropertyType.String))
        entity(model, "FileHash", 2, assignableId,
            Prop("fileId", PropertyType.String), Prop("hash", PropertyType.String))
        entity(model, "HashFile", 3, id, Prop("hash", PropertyType.String, INDEX, 1))
        entity(model, "UploadItemMap", 4, assignableId, Prop("taskId", PropertyType.String, INDEX, 2),
            Prop("isAutoBackup", PropertyType.Bool, NOT_NULL), Prop("dateCreated", PropertyType.Long, NOT_NULL),
            Prop("uploadParams", PropertyType.String))
        entity(model, "DateSizeMap", 5, id, Prop("fileId", PropertyType.String), Prop("pair", PropertyType.String))
        entity(model, "FailedItemMap", 6, id, Prop("fileId", PropertyType.String))
        // The relation is property 2 of entity 7, so its uid is 7002. Its index 4 (uid 9004)
        // points at HashFile through the hashFile field.
        entity(model, "HashFileId", 7, id, Prop("fileId", PropertyType.String, INDEX, 3),
            Prop("hashFileId", PropertyType.Relation, NOT_NULL or PropertyFlags.VIRTUAL or INDEX or PropertyFlags.INDEX_PARTIAL_SKIP_ZERO, 4, "HashFile", "hashFile"))
        entity(model, "FileUploadLogMap", 8, id, Prop("taskId", PropertyType.String),
            Prop("isAutoBackup", PropertyType.Bool, NOT_NULL), Prop("isCompleted", PropertyType.Bool, NOT_NULL),
            Prop("isFailed", PropertyType.Bool, NOT_NULL), Prop("fileUploadLog", PropertyType.String))
        // Must stay at the highest entity: FileUploadLogMap is 8, with uid 8000.
        model.lastEntityId(8, 8000L)
        // Index 4 on HashFileId.hashFileId is the highest index id; its uid is 9004.
        model.lastIndexId(4, 9004L)
        return model.build()
    }

    private fun entity(model: ModelBuilder, name: String, entityId: Int, vararg props: Prop) {
        val entity = model.entity(name).id(entityId, entityId * 1000L).flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR)
        props.forEachIndexed { i, prop ->
            val builder = if (prop.target != null) entity.property(prop.name, prop.target, prop.toOne, prop.type.toInt())
            else entity.property(prop.name, prop.type.toInt())
            // Declaration order gives the ids. FileHash's fileId is second, so it gets id 2 and
            // uid 2002, as FileHashInfo expects.
            builder.id(i + 1, entityId * 1000L + i + 1)
            if (prop.flags != 0) builder.flags(prop.flags)
            if (prop.indexId != 0) builder.indexId(prop.indexId, 9000L + prop.indexId)
        }
        // FileUploadLogMap has six properties, so its last property id is 6, with uid 8006.
        entity.lastPropertyId(props.size, entityId * 1000L + props.size)
        // Closes this entity before the next model.entity call.
        entity.entityDone()
    }
}
