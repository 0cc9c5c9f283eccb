// Prints the accessibility tree of the running iOS Simulator as JSON on stdout: each node with
// its role, label (or title), value, frame and children. Exits non-zero with a message on stderr
// when the Simulator isn't running or accessibility access is refused.
// IosHierarchyDumper builds it with `swiftc -O ios_hierarchy_dump.swift -o ios_hierarchy_dump`.
import AppKit
import ApplicationServices
import Foundation

func fail(_ message: String) -> Never {
    FileHandle.standardError.write((message + "\n").data(using: .utf8)!)
    exit(1)
}

func attribute(_ element: AXUIElement, _ name: String) -> AnyObject? {
    var value: AnyObject?
    return AXUIElementCopyAttributeValue(element, name as CFString, &value) == .success ? value : nil
}

func frame(_ element: AXUIElement) -> [String: Double]? {
    guard let position = attribute(element, kAXPositionAttribute),
          let size = attribute(element, kAXSizeAttribute) else { return nil }
    var origin = CGPoint.zero
    var extent = CGSize.zero
    AXValueGetValue(position as! AXValue, .cgPoint, &origin)
    AXValueGetValue(size as! AXValue, .cgSize, &extent)
    return ["x": Double(origin.x), "y": Double(origin.y), "width": Double(extent.width), "height": Double(extent.height)]
}

func node(_ element: AXUIElement) -> [String: Any] {
    var result: [String: Any] = [:]
    if let role = attribute(element, kAXRoleAttribute) as? String { result["role"] = role }
    let label = [kAXDescriptionAttribute, kAXTitleAttribute]
        .compactMap { attribute(element, $0) as? String }
        .first { !$0.isEmpty }
    if let label = label { result["label"] = label }
    if let value = attribute(element, kAXValueAttribute) { result["value"] = "\(value)" }
    if let frame = frame(element) { result["frame"] = frame }
    let children = attribute(element, kAXChildrenAttribute) as? [AXUIElement] ?? []
    result["children"] = children.map(node)
    return result
}

guard let simulator = NSRunningApplication
    .runningApplications(withBundleIdentifier: "com.apple.iphonesimulator").first else {
    fail("The iOS Simulator is not running")
}
guard AXIsProcessTrusted() else {
    fail("Accessibility access is refused: allow this program in System Settings > Privacy & Security > Accessibility")
}
let tree = node(AXUIElementCreateApplication(simulator.processIdentifier))
guard let json = try? JSONSerialization.data(withJSONObject: tree) else { fail("Could not encode the hierarchy") }
FileHandle.standardOutput.write(json)
FileHandle.standardOutput.write("\n".data(using: .utf8)!)
