/*
 * Network protocol numbers keyed by release name. The values never decrease from one constant to
 * the next, so ordinary integer comparisons order the releases.
 */
package alneto.chatcraft.client.data.physics

object ProtocolVersions {
    const val V1_9 = 107
    const val V1_12 = 335
    const val V1_12_2 = 340
    const val V1_13 = 393
    const val V1_13_2 = 404
    const val V1_14 = 477
    const val V1_15 = 573
    const val V1_15_2 = 578
    const val V1_16_5 = 754
    const val V1_17 = 755
    const val V1_18_2 = 758
    const val V1_19 = 759
    const val V1_19_4 = 762
    const val V1_20 = 763
    const val V1_20_2 = 764
    const val V1_20_5 = 766
    const val V1_21 = 767
    /**
     * Same number as V1_21, so checks against either name behave identically.
     */
    const val V1_21_1 = 767
    const val V1_21_2 = 768
    /**
     * Same number as V1_21_2, so these two releases are indistinguishable by protocol.
     */
    const val V1_21_3 = 768
    const val V1_21_4 = 769
    const val V1_21_5 = 770
    const val V1_21_6 = 771
    const val V1_21_9 = 773
    const val V1_21_11 = 774
    const val V26_1 = 775
    const val V26_2 = 776
    const val V26_3 = 777
}
