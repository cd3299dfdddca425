// Stand-in for Fabric API's AttachmentTarget (here implemented by entities).
package net.fabricmc.fabric.api.attachment.v1;

public interface AttachmentTarget {
    <A> A getAttachedOrCreate(AttachmentType<A> type);
}
