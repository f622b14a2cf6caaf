/*
 * Maps numeric vendor IDs to display names. The map is filled once, through put, in the static
 * initializer. name looks up an ID and, for an unknown ID, falls back to the ID as upper-case hex
 * with at least four digits. size reports how many IDs are registered.
 */
package net.belnetec.androidsdk.common;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class VulkanVendors
{
    /**
     * The private constructor blocks instantiation, so the class is reached only through its
     * static methods.
     */
    private VulkanVendors()
    {
    }

    /**
     * Several IDs map to the same name, for example both AMD entries. The map is written only
     * during class initialization, which the JVM finishes before any thread can call name or size.
     */
    private final static Map<Integer, String> Names;

    static
    {
        // The map must be created before the put calls below, because static blocks run top to
        // bottom and put writes straight into it.
        Names = new HashMap<>();

        // Khronos
        put(0x00010000, "Khronos");

        // Vivante
        put(0x00010001, "Vivante");

        // Verisilicon
        put(0x00010002, "VeriSilicon");

        // Kazan
        put(0x00010003, "Kazan");

        // Codeplay
        put(0x00010004, "Codeplay");
        // Mesa, PoCL
        put(0x00010005, "Mesa");
        put(0x00010006, "PoCL");

        // Mobileye
        put(0x00010007, "Mobileye");

        put(0x00010008, "Ape");

        // AMD
        put(0x1002, "AMD");
        // A second ID with the same name: name returns "AMD" for both, so callers cannot tell the
        // two IDs apart from the name alone.
        put(0x1022, "AMD");

        // NVIDIA
        put(0x10DE, "NVIDIA");
        put(0x12D2, "NVIDIA");

        // Intel
        put(0x8086, "Intel");
        put(0x8087, "Intel");

        // Apple
        put(0x106B, "Apple");

        // ARM
        put(0x13B5, "ARM");

        // Qualcomm
        put(0x00005143, "Qualcomm");
        put(0x17CB, "Qualcomm");
        put(0x4D4F4351, "Qualcomm");

        // Samsung
        put(0x0000144D, "Samsung Electronics Co., Ltd.");

        // Imagination
        put(0x1010, "Imagination Technologies");

        // Broadcom
        put(0x14E4, "Broadcom");

        // Huawei
        put(0x19E5, "Huawei");

        // MediaTek
        put(0x14C3, "MediaTek");
        // Rockchip
        put(0x1D87, "Rockchip");
        // NXP
        put(0x1957, "NXP");
        // Texas Instruments
        put(0x104c, "Texas Instruments");
        // Renesas
        put(0x1912, "Renesas");
        // ST Micro
        put(0x104A, "STMicroelectronics");
        // Marvell
        put(0x11AB, "Marvell");
        // Xilinx
        put(0x10EE, "Xilinx");
        // Raspberry Pi
        put(0x1DE4, "Raspberry Pi");
        // Zhaoxin
        put(0x1D17, "Zhaoxin");
        // Glenfly
        put(0x6766, "Glenfly");
        // Moore Threads
        put(0x1ED5, "Moore Threads");
        // Loongson
        put(0x0014, "Loongson");
        // Jingjia Micro
        put(0x0731, "Jingjia Micro");
        // Google
        put(0x1AE0, "Google");
        // Microsoft
        put(0x1414, "Microsoft");
        // VMware
        put(0x15AD, "VMware");
        // Red Hat
        put(0x1AF4, "Red Hat");
        put(0x1B36, "Red Hat");
        // QEMU
        put(0x1234, "QEMU");
        // VirtualBox
        put(0x000080EE, "VirtualBox");
        // Parallels
        put(0x00001AB8, "Parallels");
        // Xen
        put(0x00005853, "Xen");
        // Matrox
        put(0x102B, "Matrox");
        // S3 Graphics
        put(0x00005333, "S3 Graphics");
        // VIA
        put(0x00001106, "VIA");
        // SiS
        put(0x00001039, "SiS");
        // 3dfx
        put(0x0000121A, "3dfx");
        // Trident
        put(0x00001023, "Trident");
        // XGI
        put(0x000018CA, "XGI");
        // Rendition
        put(0x00001163, "Rendition");
        // Cirrus Logic
        put(0x00001013, "Cirrus Logic");
        // Number Nine
        put(0x0000105D, "Number Nine");
        // Tseng Labs
        put(0x0000100C, "Tseng Labs");
        // Chips and Technologies
        put(0x0000102C, "Chips and Technologies");
        // Oak Technology
        put(0x0000104E, "Oak Technology");
        // NeoMagic
        put(0x000010C8, "NeoMagic");
        // Silicon Motion
        put(0x0000126F, "Silicon Motion");
        // ASPEED
        put(0x00001A03, "ASPEED");
    }

    /**
     * HashMap.put replaces any earlier entry, so if an ID is registered twice, the later name
     * silently wins.
     */
    private static void put(int vendorId, String name)
    {
        Names.put(vendorId, name);
    }

    /**
     * A known ID returns its stored name, for example 0x1002 gives "AMD". An unknown 0x5 gives
     * "0x0005", and wider IDs print in full, for example 0x00010009 gives "0x10009". Locale.ROOT
     * keeps the hex digits ASCII whatever the device locale is.
     */
    static String name(int vendorId)
    {
        String name = Names.get(vendorId);
        if (name != null)
        {
            return name;
        }
        return String.format(Locale.ROOT, "0x%04X", vendorId);
    }

    /**
     * Counts distinct IDs, not distinct names, so a name shared by two IDs is counted twice.
     */
    static int size()
    {
        return Names.size();
    }
}
